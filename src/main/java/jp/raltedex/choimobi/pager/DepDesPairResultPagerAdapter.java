/*
 * Builds one swipeable page per departure/destination pair result. Each page is made from the list
 * element at its position and the shared check-in flag, and is titled with the shared label and a
 * one-based page number.
 */
package jp.raltedex.choimobi.pager;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import java.util.List;

import jp.raltedex.choimobi.bean.DepDesPairResult;

public class DepDesPairResultPagerAdapter extends FragmentStatePagerAdapter {

	private List<DepDesPairResult> results;
	private String label = null;
	private boolean checkin_f = true;

	public DepDesPairResultPagerAdapter(FragmentManager fm, List<DepDesPairResult> _results, boolean _checkin_f, String _label) {
		super(fm);
		this.results = _results;
		this.checkin_f = _checkin_f;
		this.label = _label;
	}

	@Override
	public Fragment getItem(int position) {
		// A state pager may drop pages that are out of view and ask again later, so each call
		// builds a new page.
		return new ResultPageF(this.results.get(position), this.checkin_f);
	}

	@Override
	public int getCount() {
		return this.results.size();
	}

	@Override
	public CharSequence getPageTitle(int position) {
		// For example, label "A" at position 0 gives "A - 1".
		return this.label + " - " + (position+1);
	}

}
