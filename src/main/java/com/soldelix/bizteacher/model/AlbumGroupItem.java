/*
 * Builds an album group from an order item. It picks the group's unique id, keeps the type,
 * material and page count, and composes a localized name from the type, prefixed with the page
 * count when one is known.
 */
package com.soldelix.bizteacher.model;

import android.text.TextUtils;

import com.soldelix.growalbum.model.QueryOrderItem;

import app.resource.StringIds;
import app.util.AppUtils;

public class AlbumGroupItem {
    private String albumId;
    private Integer type;

    /**
     * Public and not set by the constructor, so it stays 0 until a caller assigns it.
     */
    public long updateTS;

    private String material;
    private Integer pageCount;



    public AlbumGroupItem(QueryOrderItem orderItem) {
        albumId = getGroupUniqueId(orderItem);
        pageCount = orderItem.getPageCount();
        type = orderItem.getAlbumType();
        material = orderItem.getMaterial();
    }
    public static String getGroupUniqueId(QueryOrderItem orderItem) {
        // A non-empty default album id takes precedence; otherwise the plain album id is returned,
        // even if that one is empty or null.
        if (!TextUtils.isEmpty(orderItem.getDefaultAlbumId())) {
            return orderItem.getDefaultAlbumId();
        } else {
            return orderItem.getAlbumId();
        }
    }

    private String getAlbumNameByType(int type) {
        switch (type) {
            case 3:
                return AppUtils.getString(StringIds.album_name_type_3);
            case 4:
                return AppUtils.getString(StringIds.album_name_type_4);
            case 5:
                return AppUtils.getString(StringIds.album_name_type_5);
            case 6:
                return AppUtils.getString(StringIds.album_name_type_6);
            case 7:
                return AppUtils.getString(StringIds.album_name_type_7);
            case 8:
                return AppUtils.getString(StringIds.album_name_type_8);
            case 9:
                return AppUtils.getString(StringIds.album_name_type_9);
            // Types 3 to 9 each have their own string; any other code, including the 0 that
            // getAlbumType gives for a null type, gets the default name.
            default:
                return AppUtils.getString(StringIds.album_name_default);
        }
    }


    public String getAlbumName() {
        String name = getAlbumNameByType(getAlbumType());
        if( pageCount != null ) {
            // With pageCount 20, the result is "20P" followed directly by the type name, with no
            // separator.
            name = pageCount+"P"+name;
        }
        return name;
    }

    public int getAlbumType() {
        if( type == null ) return 0;
        else return type;
    }

    public String getAlbumMaterial() {
        return material;
    }
    public String getUniqueId() {
        return albumId;
    }
}
