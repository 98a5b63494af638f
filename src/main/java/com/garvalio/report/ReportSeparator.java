/*
 * Lists the four delimiters a delimited report can use, each with a label resource and the
 * character written between fields. It builds list box items for picking one and parses a stored
 * name back to a constant, with a fallback.
 */
package com.garvalio.report;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;

import com.garvalio.ResourceIds;
import com.garvalio.views.listBox.ListBoxObjectItem;

import java.util.ArrayList;
import java.util.List;

import rx.Single;

public enum ReportSeparator
{
	Comma(ResourceIds.sepComma, ','),
	Colon(ResourceIds.sepColon, ':'),
	SemiColon(ResourceIds.sepSemi, ';'),
	Tab(ResourceIds.sepTab, '\t');

	/**
	 * Holds the label string resource id, which buildItems passes to getString.
	 */
	final int width;
	final char separatorChar;

	ReportSeparator(int width, char separatorChar)
	{
		this.width = width;
		this.separatorChar = separatorChar;
	}

	public static List<ListBoxObjectItem<ReportSeparator>> buildItems(Resources res, ReportSeparator current)
	{
		final List<ListBoxObjectItem<ReportSeparator>> items = new ArrayList<>();

		for (ReportSeparator item : ReportSeparator.values())
		{
			final ListBoxObjectItem<ReportSeparator> info =
					new ListBoxObjectItem<ReportSeparator>(item, res.getString(item.width), item == current, -1, -1, -1);

			items.add(info);
		}

		return items;
	}

	public static Single<List<ListBoxObjectItem<ReportSeparator>>> buildItemsAsync(final Context context, final ReportSeparator current)
	{
		return Single.fromCallable(() -> buildItems(context.getResources(), current));
	}

	/**
	 * The name must match exactly: parse("Tab", Comma) gives Tab, while "tab", null or "" give
	 * Comma.
	 */
	public static ReportSeparator parse(String value, ReportSeparator defaultValue)
	{
		if (TextUtils.isEmpty(value))
			return defaultValue;

		try
		{
			return ReportSeparator.valueOf(value);
		} catch (IllegalArgumentException ex)
		{
			return defaultValue;
		}
	}

	public char getSeparatorChar()
	{
		return separatorChar;
	}

	public boolean matches(char ch)
	{
		return ch == separatorChar;
	}
}
