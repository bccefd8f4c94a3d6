package com.elrara;

import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;

/**
 * Pide la siguiente página del grid al acercarse al final, una carga cada vez.
 */
public abstract class EndlessRecyclerViewScrollListener extends RecyclerView.OnScrollListener {
	// items que faltan por ver cuando se pide la siguiente página
	private int visibleThreshold = 5;
	private int currentPage = 0;
	private int previousTotalItemCount = 0;
	private boolean loading = false;
	private GridLayoutManager mLayoutManager;

	public EndlessRecyclerViewScrollListener(GridLayoutManager layoutManager) {
		this.mLayoutManager = layoutManager;
		// The threshold is counted in items, so it is scaled to rows. With 2 spans, 5 becomes 10
		// items, which is five rows of the grid.
		visibleThreshold = visibleThreshold * layoutManager.getSpanCount();
	}

	@Override
	public void onScrolled(RecyclerView view, int dx, int dy) {
		int lastVisibleItemPosition = mLayoutManager.findLastVisibleItemPosition();
		int totalItemCount = mLayoutManager.getItemCount();
		// la carga anterior ha terminado cuando llegan más items
		if (loading && totalItemCount > previousTotalItemCount) {
			loading = false;
		}
		// A smaller count than before means the list was replaced. Paging restarts from page 0 and
		// any pending load is dropped.
		if (totalItemCount < previousTotalItemCount) {
			currentPage = 0;
			loading = false;
		}
		previousTotalItemCount = totalItemCount;
		// The position is -1 when nothing is laid out, so no distance is reported then.
		if (lastVisibleItemPosition >= 0) {
			onCompruebaNuevaDistancia(lastVisibleItemPosition);
		}
		// This fires only on downward scrolls and never while a page is pending. For example, with
		// a threshold of 10 and 40 items, it fires once the last visible position reaches 30.
		if (!loading && dy > 0 && lastVisibleItemPosition + visibleThreshold >= totalItemCount) {
			loading = true;
			currentPage++;
			onLoadMore(currentPage, totalItemCount);
		}
	}

	@Override
	public void onScrollStateChanged(RecyclerView view, int newState) {
		// parado al final de la lista: se pide de nuevo lo que haya después
		if (newState == RecyclerView.SCROLL_STATE_IDLE && !loading && !view.canScrollVertically(1)) {
			loading = true;
			onLoadFinish(mLayoutManager.getItemCount());
		}
	}

	public abstract void onLoadMore(int page, int totalItemsCount);

	public abstract void onLoadFinish(int totalItemsCount);

	public abstract void onCompruebaNuevaDistancia(int lastVisibleItemPosition);
}
