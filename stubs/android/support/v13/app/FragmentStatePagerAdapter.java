// Stand-in for support-v13's FragmentStatePagerAdapter, which is not served here: a PagerAdapter
// that shows each page as a platform Fragment added to the ViewPager. Pages are added and removed
// in one transaction per pager update; a removed fragment instance may be handed out again by
// getItem. Fragment view state is not saved across removal.
package android.support.v13.app;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;

public abstract class FragmentStatePagerAdapter extends PagerAdapter {
    private final FragmentManager fm;
    private final SparseArray<Fragment> pages = new SparseArray<>();
    private FragmentTransaction transaction;
    private Fragment primary;

    public FragmentStatePagerAdapter(FragmentManager fm) { this.fm = fm; }

    /** The fragment for the page at this position. */
    public abstract Fragment getItem(int position);

    @Override
    public void startUpdate(ViewGroup container) {
        if (container.getId() == View.NO_ID) throw new IllegalStateException("ViewPager with adapter " + this + " requires a view id");
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        Fragment f = pages.get(position);
        if (f != null) return f;
        f = getItem(position);
        f.setMenuVisibility(false);
        pages.put(position, f);
        tx().add(container.getId(), f);
        return f;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        Fragment f = (Fragment) object;
        if (pages.get(position) == f) pages.remove(position);
        if (f == primary) primary = null;
        tx().remove(f);
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        Fragment f = (Fragment) object;
        if (f == primary) return;
        if (primary != null) primary.setMenuVisibility(false);
        if (f != null) f.setMenuVisibility(true);
        primary = f;
    }

    @Override
    public void finishUpdate(ViewGroup container) {
        if (transaction == null) return;
        FragmentTransaction t = transaction;
        transaction = null;
        try {
            t.commitNowAllowingStateLoss();
        } catch (IllegalStateException busy) {
            // Called while the FragmentManager runs other transactions: queue it instead.
            t.commitAllowingStateLoss();
        }
    }

    @Override
    public boolean isViewFromObject(View view, Object object) { return ((Fragment) object).getView() == view; }

    @Override
    public Parcelable saveState() {
        Bundle state = new Bundle();
        for (int i = 0; i < pages.size(); i++) {
            Fragment f = pages.valueAt(i);
            if (f.isAdded()) fm.putFragment(state, "f" + pages.keyAt(i), f);
        }
        return state;
    }

    @Override
    public void restoreState(Parcelable state, ClassLoader loader) {
        if (!(state instanceof Bundle)) return;
        Bundle b = (Bundle) state;
        b.setClassLoader(loader);
        pages.clear();
        for (String key : b.keySet()) {
            if (!key.startsWith("f")) continue;
            Fragment f = fm.getFragment(b, key);
            if (f != null) {
                f.setMenuVisibility(false);
                pages.put(Integer.parseInt(key.substring(1)), f);
            }
        }
    }

    private FragmentTransaction tx() {
        if (transaction == null) transaction = fm.beginTransaction();
        return transaction;
    }
}
