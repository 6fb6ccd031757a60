/*
 * Gives cover overview fragments no-op or fixed defaults for the overview and grid callbacks, so a
 * subclass overrides only what it needs. The data source and cover menu arrive through setters and
 * are kept in fields. dataSetChanged is the one default with behaviour: it pulls a fresh list from
 * the data source for non-default fragment types.
 */
package com.zenratra.keosklib.cover;

import android.support.v4.app.Fragment;

import com.zenratra.keosklib.cover.grid.GridFragment;
import com.zenratra.keosklib.cover.grid.GridListener;
import com.zenratra.keosklib.cover.interfaces.MagazineOverviewDatasource;
import com.zenratra.keosklib.cover.interfaces.MagazineOverviewInterface;
import com.zenratra.keosklib.sidemenu.menuflipper.covermenu.CoverMenuLayout;

public abstract class AbstractDefaultViewFragment extends Fragment implements MagazineOverviewInterface, GridListener {

    /**
     * Starts as DEFAULT and setTypeOfFragment changes it, but dataSetChanged goes by its own
     * argument rather than this field.
     */
    protected GridFragment.TypeOfFragment mTypeOfFragment = GridFragment.TypeOfFragment.DEFAULT;
    protected MagazineOverviewDatasource mMagazineOverviewDatasource;
    protected CoverMenuLayout mCoverMenuLayout;

    @Override
    public boolean onBackPressed() {
        return false;
    }

    @Override
    public void setTitle(String title) {}

    @Override
    public void toggleMenu() {}

    @Override
    public void setDataSource(MagazineOverviewDatasource datasource) {
        mMagazineOverviewDatasource = datasource;
    }

    @Override
    public void dataSetChanged(GridFragment.TypeOfFragment fragmentType) {
        if(fragmentType != GridFragment.TypeOfFragment.DEFAULT && mMagazineOverviewDatasource != null) {
            onCoverflowDownload(mMagazineOverviewDatasource.createCoverItemList(fragmentType));
        }
    }

    public void setTypeOfFragment(GridFragment.TypeOfFragment type) {
        mTypeOfFragment = type;
    }

    @Override
    public void isBrandedApp(boolean isBranded) {}

    @Override
    public void onUndevidedCoverflowDownload(CoverItemList coverItemList) {}

    @Override
    public int getSelectedPosition() { return 0; }

    @Override
    public CoverItemList requestCoverItems() { return null; }

    public void setCoverMenu(CoverMenuLayout coverMenu) { mCoverMenuLayout = coverMenu; }

    @Override
    public void gridItemClicked(CoverItemList coverItemList, int index) {
    }

    @Override
    public void gridReadButtonClicked(CoverItem item) {
    }
}
