/*
 * Writes a list of report rows into a one-sheet Excel workbook in the app's external cache
 * directory and returns the file. writeExcel starts the sheet with a title, today's date, the
 * period and any client or project filter. It then adds a three-column table of name, duration and
 * cost, a bold total row and a credit line. The first list element is not written, and the second
 * only supplies the totals. Level 1, 2 and 3 rows get background colours and indents, and these
 * shift when a client or project filter has removed the upper levels.
 */
package com.nortaria.timetrackerlite.reports.job;

import android.text.format.DateFormat;

import jxl.Workbook;
import jxl.WorkbookSettings;
import jxl.format.Alignment;
import jxl.format.Border;
import jxl.format.BorderLineStyle;
import jxl.format.Colour;
import jxl.format.UnderlineStyle;
import jxl.format.VerticalAlignment;
import jxl.write.Label;
import jxl.write.WritableCellFormat;
import jxl.write.WritableFont;
import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;
import jxl.write.WriteException;
import jxl.write.biff.RowsExceededException;

import com.nortaria.timetrackerlite.App;
import com.nortaria.timetrackerlite.DurationFormat;
import com.nortaria.timetrackerlite.FilterParams;
import com.nortaria.timetrackerlite.R;
import com.nortaria.timetrackerlite.nortaria.AppUtils;
import com.nortaria.timetrackerlite.nortaria.CostSettings;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.Locale;

public class ReportExporter {

    /**
     * writeExcel reads the "filter", "clientId", "clientName", "projectId" and "projectName"
     * values from it, plus the bundle used for the period text, so it must be set before export.
     */
    private FilterParams params;

    public ReportExporter(FilterParams params) {
        this.params = params;
    }

    /**
     * Returns null when r is null or when the workbook could not be created or written.
     */
    public File writeExcel(ArrayList<ReportRow> r) {

        File file;

        if (r == null) return null;

        // The file is named after the trimmed report title plus ".xls", so every export with the
        // same title uses the same path in the cache directory.
        String fileName = AppUtils.getString(R.string.report_completion).trim() + ".xls";
        File dir = App.getContext().getExternalCacheDir();
        file = new File(dir, fileName);

        // The workbook uses the locale from the cost settings, or US English when none is set.
        WorkbookSettings ws = new WorkbookSettings();
        if (new CostSettings().getLocale() != null)
            ws.setLocale(new CostSettings().getLocale());
        else
            ws.setLocale(new Locale("en", "US"));

        // Only an IOException from creating or writing the workbook reaches this try, and it makes
        // the method return null.
        try {
            WritableWorkbook workbook;
            WritableSheet sheet;
            workbook = Workbook.createWorkbook(file, ws);
            sheet = workbook.createSheet(AppUtils.getString(R.string.app_name), 0);
            Label label;
            // Errors while adding cells are only printed. The workbook is still written and closed
            // below with the cells added so far, and the file is returned.
            try {

                WritableFont titleFont = new WritableFont(WritableFont.ARIAL, 16);
                WritableCellFormat titleFormat = new WritableCellFormat(titleFont);
                titleFormat.setWrap(true);
                label = new Label(0, 0, AppUtils.getString(R.string.report_completion), titleFormat);
                sheet.addCell(label);

                Calendar calendar = Calendar.getInstance();
                long millis = calendar.getTimeInMillis();
                // The date is the moment of export, in the device's medium date format.
                String reportDate = AppUtils.getString(R.string.reportDate) + ": "
                        + DateFormat.getMediumDateFormat(App.getContext()).format(millis);
                sheet.addCell(new Label(0, 2, reportDate));

                int filter = params.getInt("filter");
                sheet.addCell(new Label(0, 3, AppUtils.getPeriodDescription(filter,
                        AppUtils.getString(R.string.period), params.getBundle())));

                // By default level 1 is light green, level 2 very light yellow and highlighted
                // level 3 white. A client filter moves level 2 to light green and highlighted
                // level 3 to very light yellow, and a project filter makes highlighted level 3
                // light green. With rows from getRecordsByClient, the first level left after
                // filtering therefore starts light green.
                Colour client_level = Colour.LIGHT_GREEN;
                Colour client_lightcolor = Colour.VERY_LIGHT_YELLOW;

                Colour project_level = Colour.WHITE;

                // indentation of level 2 rows and of highlighted level 3 rows
                int level2_indent;
                int level3_indent;
                int row;

                // With a client filter the client line takes row 4, and levels 2 and 3 get indents
                // of 0 and 1. Otherwise the header block ends at row 3, and the indents are 2 and
                // 3.
                if (params.getLong("clientId") != 0) {
                    String clientName = AppUtils.getString(R.string.client) + ": "
                            + params.getString("clientName");
                    sheet.addCell(new Label(0, 4, clientName));
                    client_lightcolor = Colour.LIGHT_GREEN;
                    project_level = Colour.VERY_LIGHT_YELLOW;
                    level2_indent = 0;
                    level3_indent = 1;
                    row = 4;
                } else {
                    level2_indent = 2;
                    level3_indent = 3;
                    row = 3;
                }

                if (params.getLong("projectId") != 0) {
                    String projectName = AppUtils.getString(R.string.project) + ": "
                            + params.getString("projectName");
                    // The project line goes on the row after the last header line: row 5 with a
                    // client filter, row 4 without. Highlighted level 3 rows then get no indent.
                    sheet.addCell(new Label(0, ++row, projectName));
                    project_level = Colour.LIGHT_GREEN;
                    level3_indent = 0;
                }

                // Leaves one blank row before the table header. With both filters, row goes 4,
                // then 5, then 7 for the header, and the body starts at 8. With neither filter it
                // goes 3, then 5, and the body starts at 6.
                row += 2;

                WritableFont h2font = new WritableFont(WritableFont.ARIAL, 10, WritableFont.BOLD);
                WritableCellFormat h2format = new WritableCellFormat(h2font);

                h2format.setBorder(Border.ALL, BorderLineStyle.MEDIUM);
                h2format.setWrap(true);
                h2format.setAlignment(Alignment.CENTRE);
                h2format.setVerticalAlignment(VerticalAlignment.CENTRE);

                // Column widths, in characters, for the name, duration and cost columns.
                sheet.setColumnView(0, 55);
                sheet.setColumnView(1, 15);
                sheet.setColumnView(2, 15);

                label = new Label(0, row, AppUtils.getString(R.string.job), h2format);
                sheet.addCell(label);
                label = new Label(1, row, AppUtils.getString(R.string.reportDuration), h2format);
                sheet.addCell(label);
                String costn = AppUtils.getString(R.string.reportCost) + ", " + new CostSettings().getCurrency();
                label = new Label(2, row, costn, h2format);
                sheet.addCell(label);
                long totalTime = 0;
                Iterator<ReportRow> it = r.iterator();
                int dst = row + 1;
                int cnt = 0;
                float totalCost = 0;
                while (it.hasNext()) {
                    ReportRow rec = it.next();
                    cnt += 1;
                    // The first element is never written. With fewer than two elements the totals
                    // stay zero, and only the header and total rows are filled.
                    if (cnt == 1) continue;
                    // the second row holds the report totals
                    if (cnt == 2) {
                        totalTime = rec.getDuration();
                        totalCost = rec.getCost();
                        continue;
                    }

                    // Each row gets a fresh font and formats because the level styling below
                    // changes them; shared ones would carry one row's colour or indent into the
                    // others.
                    WritableFont rowfont = new WritableFont(WritableFont.ARIAL, 10);
                    WritableCellFormat format1 = new WritableCellFormat(rowfont);
                    format1.setBorder(Border.ALL, BorderLineStyle.THIN);
                    format1.setWrap(true);

                    WritableCellFormat format2 = new WritableCellFormat(rowfont);
                    format2.setBorder(Border.ALL, BorderLineStyle.THIN);
                    format2.setAlignment(Alignment.RIGHT);
                    format2.setVerticalAlignment(VerticalAlignment.CENTRE);

                    if (rec.getLevel() == 1) {
                        format1.setBackground(client_level);
                        format2.setBackground(client_level);
                    } else if (rec.getLevel() == 2){
                        format1.setBackground(client_lightcolor);
                        format2.setBackground(client_lightcolor);
                        format1.setIndentation(level2_indent);
                    } else if (rec.getLevel() == 3){
                        // Highlighted level 3 rows take the project colour in both formats. Other
                        // level 3 rows stay uncoloured, sit one indent step deeper and use a
                        // 9-point font.
                        if (rec.isHighlighted()) {
                            format1.setIndentation(level3_indent);
                            format1.setBackground(project_level);
                            format2.setBackground(project_level);
                        } else {
                            format1.setIndentation(level3_indent + 1);
                            rowfont.setPointSize(9);
                        }
                    }

                    label = new Label(0, dst, rec.getName(), format1);
                    sheet.addCell(label);

                    // Duration and cost go in as formatted text labels, not as numeric cells.
                    label = new Label(1, dst, DurationFormat.formatHours(rec.getDuration()), format2);
                    sheet.addCell(label);

                    String costt = AppUtils.formatCost(rec.getCost());
                    label = new Label(2, dst, costt, format2);
                    sheet.addCell(label);

                    dst++;
                }

                // The total row comes right after the last body row, in bold without borders. Its
                // figures come from the second list element, not from summing the written rows.
                WritableFont rowfont = new WritableFont(WritableFont.ARIAL, 10, WritableFont.BOLD);
                WritableCellFormat format2 = new WritableCellFormat(rowfont);
                format2.setAlignment(Alignment.RIGHT);
                format2.setVerticalAlignment(VerticalAlignment.CENTRE);

                sheet.setRowView(dst, 320);
                label = new Label(0, dst, AppUtils.getString(R.string.total), format2);
                sheet.addCell(label);

                label = new Label(1, dst, DurationFormat.formatHours(totalTime), format2);
                sheet.addCell(label);

                String costt = AppUtils.formatCost(totalCost);
                label = new Label(2, dst, costt, format2);
                sheet.addCell(label);

                WritableFont rowfont2 = new WritableFont(WritableFont.ARIAL, 10, WritableFont.NO_BOLD, false,
                        UnderlineStyle.NO_UNDERLINE, Colour.DARK_GREEN);
                WritableCellFormat format3 = new WritableCellFormat(rowfont2);

                // The credit line goes four rows below the total, leaving three blank rows.
                label = new Label(0, dst + 4,
                        AppUtils.getString(R.string.poweredBy) + " "
                        + AppUtils.getString(R.string.app_name) + " - " + AppUtils.getString(R.string.app_description), format3);
                sheet.addCell(label);

            } catch (RowsExceededException e) {
                e.printStackTrace();
            } catch (WriteException e) {
                e.printStackTrace();
            }
            // This runs even after a cell error was caught above. An IOException here skips close
            // and makes the method return null.
            workbook.write();
            try {
                workbook.close();
            } catch (WriteException e) {
                e.printStackTrace();
            }
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }

        return file;
    }

}
