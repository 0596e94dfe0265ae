/*
 * Turns an HTML template with marked sections into a report page by replacing each section with
 * generated markup. The constructor expands the extra-block, header, row and total sections in
 * that order; headers come before totals because renderHeaders counts columnCount, which sets the
 * totals colspan. The row section is reduced to a placeholder while its row and cell templates are
 * kept, so the caller adds rows with addRow and then calls render once to fill it. Inside a
 * section, parts are separated by "::", lists by commas, and a cell's alignment code follows an
 * underscore.
 */
package com.obtanor.android.mobilebiz.ui;

import android.content.Context;

import java.util.ArrayList;

import com.obtanor.android.mobilebiz.database.AppUtils;

public class ReportTemplate {
	public ReportTemplate(Context ctx, String tmp) {
		this.html = tmp;
		renderExtraBlocks();
		renderHeaders();
		renderRows();
		renderTotals();
	}
	
	String totalsStart = "{FOR_TOTALS}";
	String totalsEnd = "{/FOR_TOTALS}";
	/**
	 * Expects {FOR_TOTALS}default::final::labels::values{/FOR_TOTALS}; with any other part count
	 * the section is removed. Only the first such section is handled.
	 */
	private void renderTotals() {
		String defaultTotal = null;
		
		String finalTotal = null;
		String labels = null;
		String values = null;
		
		int numTotals = 0;
		
		int startIndex = html.indexOf(totalsStart);
		int endIndex = html.indexOf(totalsEnd);
		if (startIndex < 0 || endIndex < 0)
			return;
		
		String top = html.substring(0, startIndex);
		String bottom = html.substring(endIndex+totalsEnd.length(), html.length());

		String between = html.substring(startIndex+totalsStart.length(), endIndex);
		String parts[] = between.split("::");
		if (parts != null && parts.length == 4) {
			defaultTotal = AppUtils.trimOrEmpty(parts[0]);
			finalTotal = AppUtils.trimOrEmpty(parts[1]);
			labels = AppUtils.trimOrEmpty(parts[2]);
			values = AppUtils.trimOrEmpty(parts[3]);
		} else {
			html = top + bottom;
			return;
		}
		
		String[] arrLabels = labels.split(",");
		String[] arrValues = values.split(",");
		
		// Takes the smaller count, e.g. labels "Sub,Tax,Total" with values "10,2" give two totals.
		numTotals = arrValues.length >= arrLabels.length ? arrLabels.length : arrValues.length;
		
		String allTotals = "";
		for (int i = 0; i < numTotals; i++) {
			String oneLabel = arrLabels[i].trim();
			// A lone blank label means no totals, so the section renders empty.
			if (numTotals == 1 && AppUtils.isBlank(oneLabel))
				break;
			String oneValue = "";
			try { oneValue = arrValues[i].trim(); } catch (ArrayIndexOutOfBoundsException e) {};
			oneValue = oneValue.trim();
			
			// Spans all but one column, e.g. five headers give 4; zero or one header gives 1.
			int colspan = columnCount;
			if (colspan > 1)
				colspan--;
			else
				colspan = 1;
			
			// Every total but the last uses the default template and the last uses the final one,
			// e.g. three totals use default, default, final.
			String tmp = (i<numTotals-1 ? defaultTotal : finalTotal);
			tmp = tmp.replace("ONE_TOTAL_LABEL", oneLabel).replace("ONE_TOTAL_VALUE", oneValue);
			tmp = tmp.replace("TOTALS_COLSPAN", ""+colspan);
			allTotals += tmp;
		}
		
		html = top+ allTotals + bottom;
	}
	
	String extraBlocksStart = "{FOR_EXTRA_BLOCKS}";
	String extraBlocksEnd = "{/FOR_EXTRA_BLOCKS}";
	/**
	 * Expects five "::" parts: block template, header template, value template, labels and values;
	 * any other count removes the section.
	 */
	private void renderExtraBlocks() {
		String blockTemplate = null;
		String eachHeaderTemplate = null;
		String eachValueTemplate = null;
		String labels = null;
		String values = null;
		
		int startIndex = html.indexOf(extraBlocksStart);
		int endIndex = html.indexOf(extraBlocksEnd);
		if (startIndex < 0 || endIndex < 0)
			return;
		
		String top = html.substring(0, startIndex);
		String bottom = html.substring(endIndex+extraBlocksEnd.length(), html.length());

		String between = html.substring(startIndex+extraBlocksStart.length(), endIndex);
		String parts[] = between.split("::");
		if (parts != null && parts.length == 5) {
			blockTemplate = AppUtils.trimOrEmpty(parts[0]);
			eachHeaderTemplate = AppUtils.trimOrEmpty(parts[1]);
			eachValueTemplate = AppUtils.trimOrEmpty(parts[2]);
			labels = AppUtils.trimOrEmpty(parts[3]);
			values = AppUtils.trimOrEmpty(parts[4]);
		} else {
			html = top + bottom;
			return;
		}
		
		String[] arrLabels = labels.split(",");
		String allLabels = "";
		for (int i = 0; arrLabels != null && i < arrLabels.length; i++) {
			allLabels += (eachHeaderTemplate.replace("ONE_EXTRA_HEADER", arrLabels[i].trim())+"\n");
		}
		
		// A lone blank label drops the whole block, values included.
		boolean labelsHaveContent = !(arrLabels != null && arrLabels.length == 1 && AppUtils.isBlank(arrLabels[0]));
		
		String[] arrValues = values.split(",");
		String allValues = "";
		for (int i = 0; arrValues != null && i < arrValues.length; i++) {
			// A value like "12_R" puts 12 in the cell and aligns it right; without an underscore
			// ALIGN is cleared.
			String[] xx = arrValues[i].trim().split("_");
			
			allValues +=  
					alignCell((eachValueTemplate.replace("ONE_EXTRA_VALUE", xx[0])+"\n"), (xx.length > 1 ? xx[1] : ""));
		}

		String tmp = blockTemplate.replace("ALL_EXTRA_BLOCK_HEADERS", allLabels).replace("ALL_EXTRA_BLOCK_VALUES", allValues);

		html = top+ (labelsHaveContent ? tmp : "") + bottom;
	}
	
	String rowStart = "{FOR_ROWS}";
	String rowEnd = "{/FOR_ROWS}";

	
	private String rowTemplate;
	private String cellTemplate;
	private String[] alignments;
	/**
	 * Expects rowTemplate,cellTemplate::alignments; the templates are split on a comma, so neither
	 * may contain one. Without "::" the single part is read as alignments but nothing is stored.
	 */
	public void renderRows() {
		int startIndex = html.indexOf(rowStart);
		int endIndex = html.indexOf(rowEnd);
		if (startIndex < 0 || endIndex < 0)
			return;
		
		String top = html.substring(0, startIndex);
		String bottom = html.substring(endIndex+rowEnd.length(), html.length());

		String between = html.substring(startIndex+rowStart.length(), endIndex);
		String parts[] = between.split("::");
		//templates are in part[0] and alignments are in part[1]
		String pp = null;
		String alignText = null;
		if (parts.length > 1) {
			pp = parts[0];
			alignText = parts[1];
		} else
			alignText = parts[0];
		
		if (pp != null) {
			String[] fielding = pp.split(",");
			try {
				rowTemplate = fielding[0];
				cellTemplate = fielding[1];
			} catch (ArrayIndexOutOfBoundsException e) { }
			rowTemplate = AppUtils.isNotBlank(rowTemplate) ? rowTemplate : "";
			cellTemplate = AppUtils.isNotBlank(cellTemplate) ? cellTemplate : "";
			
			this.alignments = alignText.split(",");
		}
		
		// The whole section becomes a placeholder that render later swaps for the rows, whether or
		// not templates were found.
		html = top + "**ALL_ROWS**"+ bottom;
	}
	
	/**
	 * Once renderRows has run the row markers are gone, so this returns the stored alignments; it
	 * reparses only while the markers are still in html.
	 */
	public String[] getAlignments() {
		int startIndex = html.indexOf(rowStart);
		int endIndex = html.indexOf(rowEnd);
		if (startIndex < 0 || endIndex < 0)
			return alignments;
		
		String between = html.substring(startIndex+rowStart.length(), endIndex);
		String parts[] = between.split("::");
		if (parts != null && parts.length > 1)
			if (AppUtils.isNotBlank(parts[1]))
				this.alignments = parts[1].split(",");
		return alignments;
	}
	
	
	public String render() {
		String allRows = "";
		
		// Each row is cells joined by "---", each cell's text optionally followed by "_" and an
		// alignment code, e.g. "Widget_L---12_R" gives a left-aligned and a right-aligned cell.
		// Cell text cannot hold an underscore, since everything after the first one is read as the
		// code.
		for (String r : rows) {
			String[] cells = r.split("---");
			
			String allCols = "";
			for (int i = 0; cells != null & i < cells.length; i++) {
				String thisCol;
				String oneCell = cells[i].trim();
				if (AppUtils.isNotBlank(oneCell)) {
					String[] eachColumn = oneCell.split("_");
					String align = null;
					String cell = eachColumn[0];
					if (eachColumn.length > 1) {
						align = eachColumn[1];
					}
					thisCol = cellTemplate.replace("ONE_COL", cell);
					
					//now adjust the align
					thisCol = alignCell(thisCol, align);
					
				} else {
					// Blank cells are filled with &nbsp; rather than left empty.
					thisCol = cellTemplate.replace("ONE_COL", "&nbsp;");
				}
				
				allCols += thisCol;
			}
			
			allRows += (rowTemplate.replace("ALL_COLS", allCols)+"\n");
		}
		
		// html is overwritten, so a second call finds no placeholder and adds no rows.
		html = html.replace("**ALL_ROWS**", allRows);

		return html;
	}

	String headerStart = "{FOR_HEADERS}";
	String headerEnd = "{/FOR_HEADERS}";

	private int columnCount;
	/**
	 * Expects headerTemplate::Name_L,Qty_R; each non-blank header fills ONE_HEADER and is counted
	 * in columnCount, while blank entries are skipped without counting.
	 */
	public void renderHeaders() {
		int startIndex = html.indexOf(headerStart);
		int endIndex = html.indexOf(headerEnd);
		if (startIndex < 0 || endIndex < 0)
			return;
		
		String top = html.substring(0, startIndex);
		String bottom = html.substring(endIndex+headerEnd.length(), html.length());

		String between = html.substring(startIndex+headerStart.length(), endIndex);
		String parts[] = between.split("::");
		String pp = null;
		String headerText = null;
		if (parts.length > 1) {
			pp = parts[0];
			headerText = parts[1];
		} else
			headerText = parts[0];
		
		boolean gotHeaders = AppUtils.isNotBlank(headerText);
	
		String allHeaders = "";
		if (gotHeaders) {
			String[] headers = headerText.split(",");
			for (int i = 0; headers != null && i < headers.length; i++) {
				String header = headers[i].trim();
				if (AppUtils.isNotBlank(header)) {
					String oneHeader;
					String[] ss = header.split("_");
					oneHeader = ss[0];
					String align = ss.length > 1 ? ss[1] : null;
					String hh = pp.replace("ONE_HEADER", oneHeader);
					allHeaders += alignCell(hh, align);

					columnCount++;
				}
			}
		}
		
		html = top+allHeaders+bottom;
	}

	
	public String html;
	/**
	 * Filled by addRow and read only by render.
	 */
	private ArrayList<String> rows = new ArrayList<String>();
	
	public void addRow(String eachRow) {
		rows.add(eachRow);
	}
	
	/**
	 * R, L and C, in any case, become right, left and center; any other or blank code replaces
	 * every ALIGN with an empty string.
	 */
	private String alignCell(String cell, String align) {
		String drawAs = null;
		if (AppUtils.isNotBlank(align)) {
			if (align.equalsIgnoreCase("R"))
				drawAs = "right";
			else if (align.equalsIgnoreCase("L"))
				drawAs = "left";
			else if (align.equalsIgnoreCase("C"))
				drawAs = "center";
		}
		
		cell = cell.replace("ALIGN", (drawAs != null ? drawAs : ""));
		return cell;
	}
}
