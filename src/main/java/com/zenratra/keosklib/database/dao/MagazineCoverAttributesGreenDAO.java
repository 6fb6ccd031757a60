/*
 * Keeps MagazineCoverAttributes rows keyed by magazine id, with counts, flags, title, publish time
 * and five cover URL sizes. insert acts as an upsert by deleting any rows for the magazine id
 * before inserting, so repeated inserts leave one row. update changes the first row for the id in
 * place and does nothing when none exists. select and selectAll read rows back, and delete removes
 * every row for an id.
 */
package com.zenratra.keosklib.database.dao;

import android.content.Context;

import com.zenratra.keosklib.database.interfaces.DatabaseHelperInterface;
import com.zenratra.keosklib.database.interfaces.MagazineCoverAttributesInterface;

import database.MagazineCoverAttributes;
import database.MagazineCoverAttributesDao;

import de.greenrobot.dao.query.DeleteQuery;

import java.util.List;

public class MagazineCoverAttributesGreenDAO implements MagazineCoverAttributesInterface {

    private final MagazineCoverAttributesDao mMagazineCoverAttributesDao;

    /**
     * Holds the entity from the last insert; only insert writes it.
     */
    private MagazineCoverAttributes mMagazineCoverAttributes;

    public MagazineCoverAttributesGreenDAO(DatabaseHelperInterface mDatabaseHelper, Context context) {
        mMagazineCoverAttributesDao = mDatabaseHelper.getConnectionGreenDao(context).getMagazineCoverAttributesDao();
    }

    @Override
    public long insert(int audio, int bytes, String details, int downloads, int galleries, int groupID, boolean hasEarlierIssues,
                       boolean hasIndex, boolean forSale, int links, String magID, int ownerID, int pages, long publishTimestamp, String title, int videos,
                       String xsmallCoverUrl, String smallCoverUrl, String mediumCoverUrl, String largeCoverUrl, String xlargeCoverUrl, String magExtId, String groupExternalId, boolean hasArticels, int numberOfArticels) {
        //replace if already exists
        if (select(magID).size() > 0) {
            // Removes every row with this magID, so any duplicates are cleared before the new row
            // goes in.
            delete(magID);
        }

        mMagazineCoverAttributes = new MagazineCoverAttributes(audio, bytes, details, downloads, galleries, groupID,
                hasEarlierIssues, hasIndex, forSale, links, magID, ownerID, pages, publishTimestamp, title, videos,
                xsmallCoverUrl, smallCoverUrl, mediumCoverUrl, largeCoverUrl, xlargeCoverUrl, magExtId, groupExternalId, hasArticels, numberOfArticels);
        // Returns the row id greenDAO reports for the new entity.
        long result = mMagazineCoverAttributesDao.insert(mMagazineCoverAttributes);
        return result;
    }

    @Override
    public List<MagazineCoverAttributes> select(String magID) {

        // greenDAO returns an empty list, not null, when nothing matches; insert and update rely
        // on that for their size checks.
        List<MagazineCoverAttributes> listWithData = mMagazineCoverAttributesDao.queryBuilder().
                where(MagazineCoverAttributesDao.Properties.MagID.eq(magID)).list();

        return listWithData;
    }

    @Override
    public int update(int audio, int bytes, String details, int downloads, int galleries, int groupID, boolean hasEarlierIssues, boolean hasIndex, boolean forSale, int links, String magID, int ownerID, int pages, long publishTimestamp, String title, int videos,
                      String xsmallCoverUrl, String smallCoverUrl, String mediumCoverUrl, String largeCoverUrl, String xlargeCoverUrl, String magExtId, boolean hasArticels, int numberOfArticels) {


        MagazineCoverAttributes magCoveredAttributes = null;
        List<MagazineCoverAttributes> coverAttributesList = select(magID);

        // If several rows share the magID, only the first is changed.
        if (coverAttributesList.size() > 0) {
            magCoveredAttributes = coverAttributesList.get(0);
        }

        // The magazine id is left as stored, and the group external id has no parameter here, so
        // it keeps its stored value.
        if (magCoveredAttributes != null) {
            magCoveredAttributes.setAudio(audio);
            magCoveredAttributes.setBytes(bytes);
            magCoveredAttributes.setDetails(details);
            magCoveredAttributes.setDownloads(downloads);
            magCoveredAttributes.setGalleries(galleries);
            magCoveredAttributes.setGroupID(groupID);
            magCoveredAttributes.setHasEarlierIssues(hasEarlierIssues);
            magCoveredAttributes.setHasIndex(hasIndex);
            magCoveredAttributes.setForSale(forSale);
            magCoveredAttributes.setLinks(links);
            magCoveredAttributes.setOwnerID(ownerID);
            magCoveredAttributes.setPages(pages);
            magCoveredAttributes.setPublishTimestamp(publishTimestamp);
            magCoveredAttributes.setTitle(title);
            magCoveredAttributes.setVideos(videos);
            magCoveredAttributes.setXsmallCoverUrl(xsmallCoverUrl);
            magCoveredAttributes.setSmallCoverUrl(smallCoverUrl);
            magCoveredAttributes.setMediumCoverUrl(mediumCoverUrl);
            magCoveredAttributes.setLargeCoverUrl(largeCoverUrl);
            magCoveredAttributes.setXlargeCoverUrl(xlargeCoverUrl);
            magCoveredAttributes.setMagExtID(magExtId);
            magCoveredAttributes.setHasArticles(hasArticels);
            magCoveredAttributes.setArticleCount(numberOfArticels);


            mMagazineCoverAttributesDao.update(magCoveredAttributes);
        }
        // Returns 0 whether or not a row was found.
        return 0;
    }


    @Override
    public void delete(String magID) {
        DeleteQuery<MagazineCoverAttributes> delete = mMagazineCoverAttributesDao.queryBuilder().
                where(MagazineCoverAttributesDao.Properties.MagID.eq(magID)).buildDelete();
        // Deleted entities are not detached from the session, so copies already loaded may still
        // be returned from its cache.
        delete.executeDeleteWithoutDetachingEntities();
    }

    @Override
    public List<MagazineCoverAttributes> selectAll() {
        List<MagazineCoverAttributes> listWithData = mMagazineCoverAttributesDao.queryBuilder().list();
        return listWithData;
    }
}
