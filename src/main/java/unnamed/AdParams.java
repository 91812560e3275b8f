/*
 * Holds per-ad state tied to a Context: positions start at -1, sdkType copies Constants.sdkType,
 * and adList starts empty.
 */
package unnamed;

import android.content.Context;

import java.util.ArrayList;

public final class AdParams {

    int sdkType = Constants.sdkType;
    private boolean started  = false;
    int startPos     = -1;
    int endPos       = -1;
    private boolean finished = false;
    private float volume   = 0;
    ArrayList adList     = new ArrayList();
    Context   context;

    public AdParams(Context context) {
        this.context = context;
    }

}
