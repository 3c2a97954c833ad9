// Stand-in for the Wear support library's FragmentGridPagerAdapter (android.support.wearable.view),
// which is not served: grid pages that are (framework) fragments, each made once; a page left is
// detached (it stays with the activity) and attached again when shown.
package android.support.wearable.view;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.view.ViewGroup;

public abstract class FragmentGridPagerAdapter extends GridPagerAdapter {

    private final FragmentManager fragmentManager;
    private Fragment shown;

    public FragmentGridPagerAdapter(FragmentManager fragmentManager) {
        this.fragmentManager = fragmentManager;
    }

    public abstract Fragment getFragment(int row, int column);

    @Override
    protected void showPage(ViewGroup container, int row, int column) {
        String tag = "grid:" + container.getId() + ":" + row + ":" + column;
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        if (shown != null) transaction.detach(shown);
        shown = fragmentManager.findFragmentByTag(tag);
        if (shown != null) {
            transaction.attach(shown);
        } else {
            shown = getFragment(row, column);
            transaction.add(container.getId(), shown, tag);
        }
        transaction.commitAllowingStateLoss();
    }
}
