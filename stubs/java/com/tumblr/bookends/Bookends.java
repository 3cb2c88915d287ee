// Stand-in for tumblr's Bookends (com.tumblr.bookends.Bookends, not served): wraps a RecyclerView adapter
// with header views before its rows and footer views after them.
package com.tumblr.bookends;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

public class Bookends<T extends RecyclerView.Adapter> extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
	private static final int HEADER_TYPE = Integer.MIN_VALUE;
	private static final int FOOTER_TYPE = Integer.MIN_VALUE / 2;

	private final T wrapped;
	private final List<View> headers = new ArrayList<>();
	private final List<View> footers = new ArrayList<>();

	public Bookends(T wrapped) {
		this.wrapped = wrapped;
		wrapped.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
			@Override
			public void onChanged() {
				notifyDataSetChanged();
			}

			@Override
			public void onItemRangeChanged(int positionStart, int itemCount) {
				notifyItemRangeChanged(positionStart + headers.size(), itemCount);
			}

			@Override
			public void onItemRangeInserted(int positionStart, int itemCount) {
				notifyItemRangeInserted(positionStart + headers.size(), itemCount);
			}

			@Override
			public void onItemRangeRemoved(int positionStart, int itemCount) {
				notifyItemRangeRemoved(positionStart + headers.size(), itemCount);
			}
		});
	}

	public T getWrappedAdapter() {
		return wrapped;
	}

	public void addHeader(View view) {
		headers.add(view);
	}

	public void addFooter(View view) {
		footers.add(view);
	}

	/** Shows or hides the footer views (they stay rows of the list). */
	public void a(boolean visible) {
		for (View footer : footers) {
			footer.setVisibility(visible ? View.VISIBLE : View.GONE);
		}
	}

	public int getHeaderCount() {
		return headers.size();
	}

	public int getFooterCount() {
		return footers.size();
	}

	@Override
	public int getItemCount() {
		return headers.size() + wrapped.getItemCount() + footers.size();
	}

	@Override
	public int getItemViewType(int position) {
		if (position < headers.size()) {
			return HEADER_TYPE + position;
		}
		int inner = position - headers.size();
		if (inner < wrapped.getItemCount()) {
			return wrapped.getItemViewType(inner);
		}
		return FOOTER_TYPE + inner - wrapped.getItemCount();
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		if (viewType >= HEADER_TYPE && viewType < HEADER_TYPE + headers.size()) {
			return new RecyclerView.ViewHolder(headers.get(viewType - HEADER_TYPE)) {};
		}
		if (viewType >= FOOTER_TYPE && viewType < FOOTER_TYPE + footers.size()) {
			return new RecyclerView.ViewHolder(footers.get(viewType - FOOTER_TYPE)) {};
		}
		return wrapped.onCreateViewHolder(parent, viewType);
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		int inner = position - headers.size();
		if (inner >= 0 && inner < wrapped.getItemCount()) {
			wrapped.onBindViewHolder(holder, inner);
		}
	}
}
