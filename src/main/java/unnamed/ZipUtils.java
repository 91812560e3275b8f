/*
 * Extracts a zip file from disk into a target directory, skipping any entry whose resolved path
 * would leave that directory. unzipFile passes no prefix, so entry names are used unchanged.
 * extractEntries walks the entries in stream order, and isInside tests each path against the
 * target's canonical path.
 */
package unnamed;

import android.text.TextUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public final class ZipUtils {


    /**
     * 解压缩一个文件
     *
     * @param zipPath 压缩文件的路径
     * @param descDir 解压后的文件保存的路径，即解压到的文件夹路径
     * @throws IOException
     */
    public static void unzipFile(final String zipPath, final String descDir) throws IOException {
        SdkUtils.log("unzip " + zipPath + "      " + descDir);
        extractEntries(zipPath, descDir, null);
    }

    /**
     * 根据压缩包中的路径解压指定的zip文件
     *
     * @param zipPath
     *            zip的名称
     * @param descDir
     *            要解压的路径
     * @param entryPath
     *            压缩包中要去掉的路径前缀
     */

    private static void extractEntries(String zipPath, String descDir, String entryPath) throws IOException {
        /** 解压目录的规范路径，用于过滤跳出该目录的实体 */
        String basePath = new File(descDir).getCanonicalPath();
        /** 获得压缩包中的所有实体 */
        ZipInputStream zipInputStream = new ZipInputStream(new FileInputStream(zipPath));
        // The target directory need not exist beforehand, because parents are created as entries
        // are written.
        ZipEntry zipEntry = null;
        try {
            while ((zipEntry = zipInputStream.getNextEntry()) != null) {
                String zipEntryName = zipEntry.getName();
                if (zipEntry.isDirectory()) {
                    /** 获取部件的文件夹名 */
                    String name = zipEntryName.substring(0, zipEntryName.length() - 1);
                    // A non-empty entryPath is stripped by length alone, so every entry must begin
                    // with it.
                    File folder = new File(descDir + File.separator + (TextUtils.isEmpty(entryPath) ? name : name.substring(entryPath.length())));
                    // Example: with descDir /d/a1, the entry ../a2/x resolves to /d/a2/x and is
                    // skipped without error.
                    if (!isInside(folder, basePath)) {
                        continue;
                    }
                    folder.mkdirs();
                } else {
                    /** 过滤entryPath */
                    File file = new File(descDir + File.separator + (TextUtils.isEmpty(entryPath) ? zipEntryName : zipEntryName.substring(entryPath.length())));
                    if (!isInside(file, basePath)) {
                        continue;
                    }
                    // A file entry can come without a directory entry for its folder, so parents
                    // are created here as well.
                    if (!file.getParentFile().exists()) {
                        file.getParentFile().mkdirs();
                    }
                    file.createNewFile();
                    /** 将压缩文件内容写入到这个文件中 */
                    FileOutputStream fos = new FileOutputStream(file);
                    byte[] buf = new byte[1024];
                    int len = 0;
                    try {
                        // read returns -1 at the end of the current entry, so this copies exactly
                        // one entry; only fos is closed, leaving the archive open for the next.
                        while ((len = zipInputStream.read(buf)) != -1) {
                            fos.write(buf, 0, len);
                            fos.flush();
                        }
                    } finally {
                        fos.close();
                    }
                }
            }
        } finally {
            zipInputStream.close();
        }
    }

    /** 文件是否位于解压目录之内 */
    private static boolean isInside(File file, String basePath) throws IOException {
        String path = file.getCanonicalPath();
        // The added separator keeps a sibling such as /d/a1x from passing as inside /d/a1, and the
        // directory itself counts as inside.
        return path.equals(basePath) || path.startsWith(basePath + File.separator);
    }

}
