/*
 * Base of the screens that show a list: sets a layout whose root is a MaxTextureSizeLinearLayout
 * holding a DetachingRecyclerView, laid out by a ColumnGridLayoutManager, and the ad layout. The
 * subclass hands its labels to showLabels and gets each tap through onItemClick.
 */
package com.galberia.harmonizenyimbozotempyacomplete;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public abstract class AndromoRecyclerActivity extends AppCompatActivity {
	private final List<String> labels = new ArrayList<>();
	private final LabelAdapter adapter = new LabelAdapter();
	protected RecyclerView recyclerView;

	protected abstract void onItemClick(int position);

	/** A long press on an item; returns whether it was handled. */
	protected boolean onItemLongClick(int position) {
		return false;
	}

	/** Columns on a phone; ColumnGridLayoutManager widens this on tablets. */
	protected int getDefaultSpanCount() {
		return 1;
	}

	/** The entries of the dashboard: class names relative to the package. */
	public String[] getDashboardActivities() {
		return getResources().getStringArray(R.array.dashboard_activities);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_recycler);
		recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
		recyclerView.setLayoutManager(new ColumnGridLayoutManager(this, getDefaultSpanCount()));
		recyclerView.setAdapter(adapter);
	}

	protected final void showLabels(List<String> newLabels) {
		labels.clear();
		labels.addAll(newLabels);
		adapter.notifyDataSetChanged();
	}

	private final class LabelAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			final View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item, parent, false);
			final RecyclerView.ViewHolder holder = new RecyclerView.ViewHolder(view) { };
			view.setOnClickListener(v -> onItemClick(holder.getAdapterPosition()));
			view.setOnLongClickListener(v -> onItemLongClick(holder.getAdapterPosition()));
			return holder;
		}

		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
			((TextView) holder.itemView).setText(labels.get(position));
		}

		@Override
		public int getItemCount() {
			return labels.size();
		}
	}
}
