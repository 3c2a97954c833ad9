// Stand-in for the Wear support library's FragmentGridPagerAdapter (android.support.wearable.view),
// which is not served: grid pages that are (framework) fragments, one made for each page shown.
package android.support.wearable.view;

import android.app.Fragment;
import android.app.FragmentManager;
import android.view.ViewGroup;

public abstract class FragmentGridPagerAdapter extends GridPagerAdapter {

    private final FragmentManager fragmentManager;

    public FragmentGridPagerAdapter(FragmentManager fragmentManager) {
        this.fragmentManager = fragmentManager;
    }

    public abstract Fragment getFragment(int row, int column);

    @Override
    protected void showPage(ViewGroup container, int row, int column) {
        fragmentManager.beginTransaction()
                .replace(container.getId(), getFragment(row, column), "grid:" + row + ":" + column)
                .commitAllowingStateLoss();
    }
}
