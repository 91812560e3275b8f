/*
 * Callbacks through which a RequestTask gets settings and reports results.
 */
package unnamed;

public interface AdListener {

    void onRequestError(RequestTask task);

    void onResponse(AdResponse response);

    AdParams getConfig();

}
