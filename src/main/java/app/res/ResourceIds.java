/*
 * Gives the R.id.edit view identifier a second name, loadingViewId, as a static constant.
 */
package app.res;

public final class ResourceIds {

    public static final int loadingViewId = R.id.edit;

}
