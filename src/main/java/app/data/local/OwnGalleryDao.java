/*
 * Reads and writes t_own_gallery rows as OwnGalleryInfo entities keyed by path; getAll passes a
 * null selection and null arguments to the base query to fetch every row.
 */
package app.data.local;

import app.data.base.BaseDao;

import java.util.List;

/**
 *@brief 我的作品DaO类
 */
public class OwnGalleryDao extends BaseDao<String, OwnGalleryInfo> {

    public OwnGalleryDao(final CommonDatabaseHelper helper) {
        super("t_own_gallery", "path", helper);
    }

    @Override
    protected OwnGalleryInfo newEntity() {
        return new OwnGalleryInfo();
    }

    public List<OwnGalleryInfo> getAll() {
        return query(null, null);
    }
}
