package app.call;

import android.view.View;

/**
 * Supplies the pages of a {@link PagerView}. instantiateItem adds the page to the pager and
 * returns an object that isViewFromObject matches against that page's view.
 */
public abstract class PagerAdapterBase {

    public abstract void destroyItem(PagerView container, int position);

    public abstract int getCount();

    public abstract Object instantiateItem(PagerView container, int position);

    public abstract boolean isViewFromObject(View view, Object object);
}
