/*
 * Builds and searches the country calling-code list as RankedLabel entries. buildList makes one
 * entry per CountryInfo country, labelled with the name plus the calling code, and sorts the list
 * by label ignoring case. idForName and indexOfName then look entries up by getDetail(), also
 * ignoring case.
 */
package com.sydera.myids.util;

import android.content.Context;

import app.contact.RankedLabel;
import app.country.CountryInfo;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;

public class PhoneCodeUtils {

	/**
	 * Case-insensitive order by label, so the list is alphabetical by country name as displayed.
	 */
	public static class NameComparator implements Comparator<RankedLabel> {

		@Override
		public int compare(RankedLabel first, RankedLabel second) {
			return first.getLabel().compareToIgnoreCase(second.getLabel());
		}
	}

	/**
	 * Returns the weight of the first matching entry, or 0 when none matches.
	 */
	public static int idForName(ArrayList<RankedLabel> list, String name) {
		for (RankedLabel entry : list) {
			if (entry.getDetail().compareToIgnoreCase(name) == 0)
				return entry.getWeight();
		}
		return 0;
	}

	/**
	 * When nothing matches, the result is list.size(), one past the last index, not -1.
	 */
	public static int indexOfName(ArrayList<RankedLabel> list, String name) {
		int index = 0;
		for (RankedLabel entry : list) {
			if (entry.getDetail().compareToIgnoreCase(name) == 0)
				return index;
			index++;
		}
		return index;
	}

	public static ArrayList<RankedLabel> buildList(Context context) {
		ArrayList<RankedLabel> list = new ArrayList<RankedLabel>();
		// The constructor call is made for its effect before CountryInfo.getEntries() is read; the
		// object itself is discarded.
		new CountryInfo(context);
		Collection<CountryInfo.CountryEntry> countries = CountryInfo.getEntries().values();
		for (CountryInfo.CountryEntry country : countries) {
			String name = country.getName(context) + " +"
					+ country.getCallingCode();
			RankedLabel code = new RankedLabel(name, country.getFlagResId(),
					country.getIso(), Integer.valueOf(country.getCallingCode()));
			list.add(code);
		}
		Collections.sort(list, new NameComparator());
		return list;
	}
}
