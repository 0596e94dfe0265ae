/*
 * Keeps a selected year and an all-years flag, shows them in one label and reports each change to
 * the hosting activity. onAttach takes the activity as the listener, onCreate starts from the
 * current year or from the values that onSaveInstanceState stored, and onCreateView wires the
 * three buttons before drawing the label. The arrow buttons go through selectYear, which shows the
 * yearly blocks and passes the year on. The All button only hides the blocks and passes on no
 * year.
 */
package com.obtanor.android.mobilebiz.ui.reports;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.obtanor.android.mobilebiz.R;
import com.obtanor.android.mobilebiz.core.BaseFormFragment;

import java.util.Calendar;

/**
 * Year selector at the top of the reports dashboard: previous and next year, and "All", which
 * hides the yearly blocks. The hosting activity hears about each change through
 * OnPeriodChangeListener.
 */
public class PeriodSelectorFragment extends BaseFormFragment {

    /** Passed to setFragmentsVisible when no single year is selected. */
    public static final int PERIOD_NONE = 0;
    /** Passed to setFragmentsVisible when one year is selected. */
    public static final int PERIOD_YEAR = 1;

    /**
     * Implemented by the hosting activity.
     */
    public interface OnPeriodChangeListener {
        void onPeriodChanged(int year);

        void setFragmentsVisible(int visible);
    }

    private OnPeriodChangeListener listener;
    private int year;
    /**
     * True while All is chosen; year still holds the last single year, which selectYear returns
     * to.
     */
    private boolean allYears;
    private TextView yearText;

    public PeriodSelectorFragment() {}

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The click handlers use this listener, so the fragment must be attached to an activity
        // that implements OnPeriodChangeListener; any other activity makes this cast throw
        // ClassCastException.
        listener = (OnPeriodChangeListener) activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The current calendar year is the default, and saved values replace it, so a recreated
        // fragment keeps the chosen year and the All state.
        year = Calendar.getInstance().get(Calendar.YEAR);
        if (savedInstanceState != null) {
            year = savedInstanceState.getInt("year", year);
            allYears = savedInstanceState.getBoolean("allYears");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_rpt_period_selector, container, false);
        // Kept for showPeriod, which can only run once this view exists.
        yearText = (TextView) v.findViewById(R.id.period_year);
        ((Button) v.findViewById(R.id.period_prev)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectYear(year - 1);
            }
        });
        ((Button) v.findViewById(R.id.period_next)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectYear(year + 1);
            }
        });
        ((Button) v.findViewById(R.id.period_all)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                allYears = true;
                showPeriod();
                listener.setFragmentsVisible(PERIOD_NONE);
            }
        });
        showPeriod();
        return v;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("year", year);
        outState.putBoolean("allYears", allYears);
    }

    /**
     * Selects one year, shows the yearly blocks again and passes the year on.
     */
    private void selectYear(int newYear) {
        // From "All", the arrows first return to the year shown before.
        year = allYears ? year : newYear;
        allYears = false;
        showPeriod();
        listener.setFragmentsVisible(PERIOD_YEAR);
        listener.onPeriodChanged(year);
    }

    private void showPeriod() {
        // The year is shown as plain digits by string concatenation, with no grouping separator;
        // in the All state the label resource is shown and the year is left unchanged.
        yearText.setText(allYears ? getString(R.string.period_all_years_lbl) : "" + year);
    }
}
