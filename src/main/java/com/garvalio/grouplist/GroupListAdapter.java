/*
 * Shows a RecyclerView list whose items are split into runs of consecutive items that share one
 * AccessCheck instance; an enabled run shows every item, while a disabled run shows only its first
 * item. The constructor numbers the items and builds the runs, recountRows caches the visible row
 * count, and getItem maps an adapter position to an item while skipping hidden rows. A click on a
 * group header asks the item's AccessCheck for permission; only on true does the adapter flip the
 * state, recount the rows and send insert or remove notifications.
 */
package com.garvalio.grouplist;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.garvalio.ViewIds2;
import com.garvalio.ViewIds;
import com.garvalio.rx.LoggingSubscriber;
import com.garvalio.views.listBox.ListBoxRecyclerAdapter;

import java.util.ArrayList;
import java.util.List;

import rx.android.schedulers.AndroidSchedulers;

public class GroupListAdapter extends ListBoxRecyclerAdapter<GroupListItem, GroupListAdapter.GroupViewHolder> {

	/**
	 * Header click handler: the clicked view's tag is the GroupListItem, set by bindView on
	 * groupContainer. The check result is observed on the main thread because it touches views and
	 * adapter notifications.
	 */
	private View.OnClickListener toggleClickListener = new View.OnClickListener() {
		@Override
		public void onClick(final View view) {
			final GroupListItem item = ((GroupListItem) view.getTag());
			item.requestToggle(view.getContext(), groupKey).observeOn(AndroidSchedulers.mainThread()).subscribe(new LoggingSubscriber<Boolean>() {
				@Override
				public void onNext(Boolean yes) {
					// recountRows must run before refreshRowsFor so that getItemCount already
					// matches the new layout when RecyclerView handles the insert or remove
					// notifications.
					if (yes) {
						ImageView groupShowHide = view.findViewById(ViewIds.groupShowHide);
						item.toggleExpanded(groupShowHide);
						recountRows();
						refreshRowsFor(item);
					}
				}
			});
		}
	};

	private final String groupKey;
	/**
	 * Runs of consecutive items whose expand state is the same object; each list holds at least
	 * one item.
	 */
	private List<List<GroupListItem>> groups = new ArrayList<>();
	/**
	 * Cached number of visible rows; getItemCount returns it, so it must be refreshed after every
	 * toggle.
	 */
	private int rowCount;

	public GroupListAdapter(List<GroupListItem> items, String key) {
		super();
		groupKey = key;
		setHasStableIds(true);
		// Each item's position is its index in the original list, and getItemId uses it so ids
		// stay stable while groups collapse.
		for (int i = 0; i < items.size(); i++) {
			items.get(i).setPosition(i);
		}

		// Consecutive items sharing the same expand state form one group
		List<GroupListItem> group = null;
		AccessCheck lastCheck = null;
		for (GroupListItem item : items) {
			// Runs are split by reference identity: expand states A,A,B,A give the groups [A,A],
			// [B], [A].
			if (lastCheck == null || lastCheck != item.getExpandState()) {
				lastCheck = item.getExpandState();
				if (group != null) {
					groups.add(group);
				}
				group = new ArrayList<>();
			}
			group.add(item);
		}
		// An empty input list leaves groups empty and rowCount at 0.
		if (group != null && ! group.isEmpty()) {
			groups.add(group);
		}
		recountRows();
	}

	/**
	 * A disabled group counts as one row, for its head. Example: an enabled group of 3 and a
	 * disabled group of 4 give 3 + 1 = 4 rows.
	 */
	private void recountRows() {
		rowCount = 0;
		for (List<GroupListItem> group : groups) {
			if (group.get(0).getExpandState().isEnabled()) {
				rowCount += group.size();
			} else {
				rowCount++;
			}
		}
	}

	@Override
	public GroupListItem getItemAt(int position) {
		for (List<GroupListItem> group : groups) {
			if (position >= group.size()) {
				position -= group.size();
			} else {
				return group.get(position);
			}
		}
		return null;
	}

	@Override
	public GroupListItem getItem(int position) {
		for (List<GroupListItem> group : groups) {
			if (group.get(0).getExpandState().isEnabled()) {
				if (position >= group.size()) {
					position -= group.size();
				} else {
					return group.get(position);
				}
			} else {
				if (position == 0) {
					return group.get(position);
				} else {
					position--;
				}
			}
		}
		return null;
	}

	@Override
	public long getItemId(int position) {
		// Uses the original list index, so an item keeps its id whether or not its group is
		// visible.
		return getItem(position).getPosition();
	}

	@Override
	public void onBindViewHolder(GroupViewHolder holder, int position) {
		View view = holder.itemView;
		GroupListItem item = getItem(position);
		// The adapter position is passed as the tag, so the row view's tag becomes that position.
		item.bindView(view.getContext(), view, position, clickListener, toggleClickListener);
	}

	@Override
	public GroupViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View view = LayoutInflater.from(parent.getContext()).inflate(ViewIds2.group_form_item , null);
		return new GroupViewHolder(view);
	}

	@Override
	public int getItemCount() {
		return rowCount;
	}

	@Override
	public int getEntryCount() {
		int items = 0;
		for (List<GroupListItem> group : groups) {
			items  += group.size();
		}
		return items;
	}

	/**
	 * Called after the toggle, so an enabled state means the group just expanded and a disabled
	 * state means it just collapsed. Only a group head can match; any other item sends no
	 * notification. Example: a first group of 2 enabled items and a toggled, now enabled, group of
	 * 3 give a head at index 2 and insert 2 rows starting at index 3.
	 */
	private void refreshRowsFor(GroupListItem item) {
		int adapterIndex = 0;
		for (int i = 0, n = groups.size(); i < n; i++) {
			List<GroupListItem> group = groups.get(i);
			GroupListItem head = group.get(0);
			if (head.getExpandState().isEnabled()) {
				if (head == item) {
					if (group.size() > 1) {
						notifyItemRangeInserted(adapterIndex + 1, group.size() - 1);
					}
					notifyItemChanged(adapterIndex);
					scrollAllTo(adapterIndex);
					return;
				}
				adapterIndex += group.size();
			} else {
				if (head == item) {
					if (group.size() > 1) {
						notifyItemRangeRemoved(adapterIndex + 1, group.size() - 1);
					}
					notifyItemChanged(adapterIndex);
					scrollAllTo(adapterIndex);
					return;
				}
				adapterIndex ++;
			}
		}
	}


	static class GroupViewHolder extends RecyclerView.ViewHolder {

		public GroupViewHolder(View itemView) {
			super(itemView);
		}
	}

}
