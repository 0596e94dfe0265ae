/*
 * Shows two spinners, one for the period and one for the result count, built from the filter that
 * newInstance received. Both lists take their values from string-array resources, and the current
 * values are preselected by their index there. OK reads the chosen positions back as indexes into
 * the same arrays and calls the activity's updateFilter. Cancel closes the dialog without calling
 * anything.
 */
package com.obtanor.android.mobilebiz.ui.reports;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Spinner;

import androidx.fragment.app.DialogFragment;

import com.obtanor.android.mobilebiz.R;

import java.util.Arrays;

/**
 * Filter of the dashboard's top customers: the period (a DateRange key such as "y+0") and how
 * many customers to show. OK hands both to the hosting activity through FilterListener.
 */
public class TopCustomersFilterDialog extends DialogFragment {

    /**
     * Implemented by the activity that hosts the top customers list.
     */
    public interface FilterListener {
        void updateFilter(String period, String resultCount);
    }

    /**
     * Builds the dialog with the current limit and period preselected.
     */
    public static TopCustomersFilterDialog newInstance(int limit, String period) {
        // The values go into the arguments bundle, which the fragment keeps when it is recreated,
        // so onCreateDialog can read them again.
        TopCustomersFilterDialog dialog = new TopCustomersFilterDialog();
        Bundle args = new Bundle();
        args.putInt("limit", limit);
        args.putString("period", period);
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final String[] periodValues = getResources().getStringArray(R.array.top_customers_period_values);
        final String[] countValues = getResources().getStringArray(R.array.top_customers_count_values);

        View view = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_top_customers_filter, null);
        final Spinner periodSpinner = (Spinner) view.findViewById(R.id.filter_period);
        final Spinner countSpinner = (Spinner) view.findViewById(R.id.filter_count);

        // The current values are preselected; values not in the lists leave the first entry.
        int periodIndex = Arrays.asList(periodValues).indexOf(getArguments().getString("period"));
        // The limit becomes text to be found among the string values: if the list holds "10", a
        // limit of 10 finds it, while a limit missing from the list gives -1, which Math.max below
        // turns into the first entry.
        int countIndex = Arrays.asList(countValues).indexOf("" + getArguments().getInt("limit"));
        periodSpinner.setSelection(Math.max(periodIndex, 0));
        countSpinner.setSelection(Math.max(countIndex, 0));

        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.top_customers_filter_hdr)
                .setView(view)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    // Spinner positions are used as indexes into periodValues and countValues, so
                    // the layout's spinners must list their choices in the same order as those
                    // arrays; the activity is cast only at click time and must implement
                    // FilterListener.
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ((FilterListener) getActivity()).updateFilter(
                                periodValues[periodSpinner.getSelectedItemPosition()],
                                countValues[countSpinner.getSelectedItemPosition()]);
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .create();
    }
}
