/*
 * Builds charting-library renderers, series and datasets from plain arrays for the report
 * fragments that extend this class. Each renderer builder creates a fresh object, applies fixed
 * settings, then adds one per-series object for each entry of the colors array, in array order, so
 * the number of colors sets the number of series styles. findMaxValue scans several value arrays
 * for their largest usable entry.
 */
package com.obtanor.android.mobilebiz.ui.reports;

import android.graphics.Paint;

import com.obtanor.android.mobilebiz.core.BaseFormFragment;

import java.util.List;

public abstract class ChartReportBase extends BaseFormFragment {
		
	/**
	 * Read only by buildPieRenderer, where true doubles the per-series line size from 3 to 6.
	 */
	protected boolean useWideLines;
	
	
	/**
	 * Pairs colors[i] with styles[i] for each series, so styles must be at least as long as colors
	 * or the loop throws ArrayIndexOutOfBoundsException.
	 */
	protected org.achartengine.h.d_2 buildPieRenderer(int[] colors, org.achartengine.f.h_2[] styles) {
		float lineSize = 3f;
		if (useWideLines) lineSize = 6f;
		org.achartengine.h.d_2 renderer = new org.achartengine.h.d_2();
		renderer.e(16f);
		renderer.a(20f);
		renderer.b(15f);
		renderer.c(15f);
		renderer.f(0f);
		renderer.a(new int[] {20, 30, 15, 20});
	    for (int i = 0; i < colors.length; i++) {
	      org.achartengine.h.e_2 r = new org.achartengine.h.e_2();
	      r.a(colors[i]);
	      r.a(styles[i]);
	  	  r.b(lineSize);     
	      renderer.a(r);
	    }
		return renderer;
	}

	
	protected org.achartengine.h.b_2 buildBarRenderer(int[] colors) {
		org.achartengine.h.b_2 renderer = new org.achartengine.h.b_2();
	    renderer.b(15f);
	    renderer.c(15f);
	    renderer.a(new int[] {20, 30, 15, 0});
	    
	    for (int i=0; i<colors.length; i++) {
	    	org.achartengine.h.c_2 r = new org.achartengine.h.c_2();
	    	r.a(colors[i]);
	      renderer.a(r);
	    }		
		return renderer;
	}	
	
	protected org.achartengine.h.d_2 buildLineRenderer(int[] colors) {
		org.achartengine.h.d_2 renderer = new org.achartengine.h.d_2();
		renderer.a(0.20000000298023224);	    
		for (int i=0; i<colors.length; i++) {
			org.achartengine.h.c_2 r = new org.achartengine.h.c_2();
			r.a(colors[i]);
			renderer.a(r);
		}	
		return renderer;
	}
	
	
	/**
	 * titles drives the loop, so xValues needs at least titles.length arrays; title i is paired
	 * with xValues.get(i). Example: titles {"A","B"} with xValues [{1,2},{3}] builds two series
	 * holding 1, 2 and 3.
	 */
	protected org.achartengine.g.e_2 buildDataset(String[] titles, List<double[]> xValues) {
		org.achartengine.g.e_2 dataset = new org.achartengine.g.e_2();
		int length = titles.length;
		for (int i = 0; i < length; i++) {
			org.achartengine.g.a_2 series = new org.achartengine.g.a_2(titles[i]);
			double[] xV = xValues.get(i);
			for (double value : xV) {
				series.a(value);
			}
			dataset.a(series.y());
		}
		return dataset;
	}
	
	
	/**
	 * xValues sets the length, so a shorter yValues throws, while extra yValues entries are
	 * ignored.
	 */
	protected org.achartengine.g.a_2 buildSeries(String title, String[] xValues, double[] yValues) {
		org.achartengine.g.a_2 series = new org.achartengine.g.a_2(title);
		for (int y=0; y<xValues.length; y++) {
			series.a(xValues[y], yValues[y]);
		}
		return series;
	}
	
	protected void styleRenderer(org.achartengine.h.d_2 renderer, String title, String xTitle, String yTitle, double xMin, double xMax, double yMin, double yMax, int xLabels, int yLabels) {

	    renderer.a(title);
	    renderer.b(Paint.Align.RIGHT);
	    renderer.b(xTitle);
	    renderer.c(yTitle);
	    renderer.c(xMin);
	    renderer.b(xMax);
	    renderer.e(yMin);
	    renderer.d(yMax);
	    renderer.a(new int[] {15, 65, 15, 15});
	    renderer.b(xLabels);
	    renderer.d(yLabels);
	}	
	
	/**
	 * Entries equal to Double.MAX_VALUE are skipped. Starting at 0 means an empty list, or one
	 * holding only negatives, returns 0. Example: [{3, Double.MAX_VALUE, 7}, {5}] returns 7.
	 */
	protected double findMaxValue(List<double[]> yValues) {
		double maxVal = 0d;
		for (double[] vals : yValues) {
			for (int m=0; m<vals.length; m++) {
				double val = vals[m];
				if (val != Double.MAX_VALUE) {
					if (val > maxVal) {
						maxVal = val;
					}		    					
				}
			}
		}
		return maxVal;
	}
}
