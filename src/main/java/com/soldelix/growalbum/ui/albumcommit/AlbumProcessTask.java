/*
 * Builds the album for one order on a worker thread and returns a semaphore permit when done;
 * processAlbums starts one per order, keeping at most five running, and waits for all permits.
 */
package com.soldelix.growalbum.ui.albumcommit;

import com.soldelix.growalbum.model.QueryOrderItem;

import app.album.render.AlbumBuilder;
import app.album.render.AlbumOpenHelper;
import album.storage.AlbumChildInfo;

import java.util.List;
import java.util.concurrent.Semaphore;

final class AlbumProcessTask implements Runnable {

	final AlbumOpenHelper albumOpenHelper;

	final QueryOrderItem item;

	final Semaphore semaphore;

	/**
	 * The synchronized list shared by all tasks of one processAlbums run; builders from several
	 * tasks are added concurrently.
	 */
	final List list;

	@Override
	public final void run() {
		try {
			AlbumChildInfo childInfo = albumOpenHelper.convertOrder(item);
			AlbumBuilder builder = albumOpenHelper.createAndStartTask(childInfo, "", "", item.getDiff());
			// When createAndStartTask returns null, no builder is added for this order, and the
			// permit is still released.
			if (builder != null) {
				builder.setDateText(item.getUserName());
				builder.setRemarkText(item.getAlbumName());
				list.add(builder);
			}
		} finally {
			// Every task must reach this, even after an exception, or processAlbums' final acquire
			// of all permits never returns.
			semaphore.release();
		}
	}

	AlbumProcessTask(AlbumOpenHelper albumOpenHelper, QueryOrderItem item, Semaphore semaphore, AlbumCommitPresenter presenter, List list) {
		this.albumOpenHelper = albumOpenHelper;
		this.item = item;
		this.semaphore = semaphore;
		this.list = list;
	}
}
