/*
 * Builds a report picker: the constructor loads the report menu from the web service and lays out
 * one button per report, plus server and group dropdowns and three mutually exclusive period
 * choices. Choosing a report runs reportChanged, which turns on only the controls that report's
 * flags allow. The view button then runs view, which turns the current selections into a Report
 * request, posts it to the service and shows the returned lines or HTML. Buttons, dropdown entries
 * and servers are mapped back to reports and ids by position, so the order built in the
 * constructor must match the order read in view.
 */
package com.selnoto.one.ui;

import com.codename1.io.Log;
import com.codename1.ui.ButtonGroup;
import com.codename1.ui.Container;
import com.codename1.ui.Font;
import com.codename1.ui.Label;
import com.codename1.ui.RadioButton;
import com.codename1.ui.layouts.BorderLayout;
import com.codename1.ui.layouts.BoxLayout;
import com.codename1.ui.layouts.FlowLayout;
import com.codename1.ui.layouts.GridLayout;
import com.selnoto.db.Mappable;
import com.selnoto.event.ResponseEventMessage;
import com.selnoto.touchscreen.Configuration;
import com.selnoto.touchscreen.Manager;
import com.selnoto.touchscreen.ui.ReportsInfo;
import com.selnoto.touchscreen.ui.ReportsInfo.ReportInfo;
import com.selnoto.util.ResourceBundle;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * Registered as the listener of buttonGroup, so selecting any report button calls selectChanged.
 */
public class Reports extends Container implements SelnotoButton.Group.Listener {

    /**
     * Separator entry between parent groups and groups in the group dropdown; choosing it disables
     * the view button, and view maps it to no group.
     */
    private static final String DIVIDER = "-----";
    private RadioButton lastClockIn = new RadioButton(ResourceBundle.getInstance().getString("RPT_SALES_SERVER_LAST_CLOCKIN"));
    private RadioButton lastOpen = new RadioButton(ResourceBundle.getInstance().getString("RPT_SALES_SERVER_LAST_OPEN"));
    private RadioButton sinceDate = new RadioButton(ResourceBundle.getInstance().getString("RPT_SALES_SERVER_BY_DATE") + ": ");
    private final Container content = new Container(new BorderLayout());
    private final Container reportContainer = new Container(new GridLayout(5, 3));
    private final SelnotoButton.Group buttonGroup = new SelnotoButton.Group();
    private final Container optionsContainer = new Container(new BoxLayout(BoxLayout.Y_AXIS));
    private final Container groupContainer = new Container(new BorderLayout());
    private final Container serverContainer = new Container(new BorderLayout());
    private final Label groupLabel = new Label(ResourceBundle.getInstance().getString("GROUP") + ": ");
    private final Label serverLabel = new Label(ResourceBundle.getInstance().getString("SERVER") + ": ");
    private final int margin = Utilities.getMargin();
    private ReportsInfo reportsInfo;
    /**
     * Holds the options dropdown of each report that has options; view uses the presence of an
     * entry to choose the per-option request path.
     */
    private final HashMap<ReportInfo, Dropdown> optionsMap = new HashMap<>();
    private Dropdown groupDropdown;
    private Dropdown serverDropdown;
    private TimeDateSelector sinceDateCalendar;
    private Container sinceDateContainer;

    private final SelnotoButton viewButton = new SelnotoButton.Builder()
            .setText(ResourceBundle.getInstance().getString("VIEW").toUpperCase())
            .setBgColor(561351)
            .setIcon("view")
            .addActionListener(event -> view())
            .build();

    /**
     * Base group list: parent group names, then DIVIDER only when there are parent groups, then
     * each group's name in getGroups order; view relies on this order to turn a dropdown index
     * into an id.
     */
    private final ArrayList<String> groupStrings = new ArrayList<>();

    public Reports() {
        super(new BorderLayout());
        SelnotoButton cancelButton = new SelnotoButton.Builder()
                .cancel()
                .addActionListener(ev -> {
                    Utilities.close(this);
                })
                .build();
        Container buttons = BoxLayout.encloseXCenter(cancelButton, viewButton);

        content.getAllStyles().setPadding(margin, margin, margin, margin);
        content.getAllStyles().setBgTransparency(255);
        content.getAllStyles().setBgColor(0xffffff);

        // Stays disabled until a report button is selected, because view reads the selected report
        // from buttonGroup's selected index.
        viewButton.setEnabled(false);
        buttonGroup.setListener(this);
        buttons.getAllStyles().setMarginTop(margin);

        content.add(BorderLayout.CENTER, reportContainer);
        content.add(BorderLayout.SOUTH, optionsContainer);
        add(BorderLayout.CENTER, content);
        add(BorderLayout.SOUTH, buttons);

        try {
            // The UI below is built only when the response holds a ReportsInfo; otherwise only the
            // empty containers and the buttons row remain.
            ResponseEventMessage response = FormManager.WSSERVICE.getRequest("/ui/store/reportsMenu");
            Mappable mappable = response.getMappable();
            if (mappable instanceof ReportsInfo) {
                reportsInfo = (ReportsInfo) response.getMappable();
                // Missing lists are replaced with empty ones so the isEmpty and size checks in
                // reportChanged and view can run on them.
                if (reportsInfo.getParentGroups() == null) {
                    reportsInfo.setParentGroups(new ArrayList<>());
                }
                if (reportsInfo.getGroups() == null) {
                    reportsInfo.setGroups(new ArrayList<>());
                }
                ArrayList<String> parentGroups = reportsInfo.getParentGroups();
                ArrayList<Map> groups = reportsInfo.getGroups();

                ArrayList<String> serverStrings = new ArrayList<>();

                Font font = Utilities.font(Configuration.getFontSize());
                if (!parentGroups.isEmpty()) {
                    groupStrings.addAll(parentGroups);
                    groupStrings.add(DIVIDER);
                }
                for (Map map : groups) {
                    String name = (String)map.get("name") ;
                    groupStrings.add(name);
                }
                // Server names are added in getServers order, so a server dropdown index is also
                // an index into getServers in view.
                for (Map map : reportsInfo.getServers()) {
                    String name = (String)map.get("name") ;
                    serverStrings.add(name);
                }

                groupLabel.getAllStyles().setFgColor(Utilities.FONT_COLOR);
                groupLabel.getAllStyles().setFont(font);
                serverLabel.getAllStyles().setFgColor(Utilities.FONT_COLOR);
                serverLabel.getAllStyles().setFont(font);

                groupDropdown = new Dropdown<>(ResourceBundle.getInstance().getString("GROUP"),
                        ResourceBundle.getInstance().getString("NAME"), groupStrings);
                serverDropdown = new Dropdown<>(ResourceBundle.getInstance().getString("SERVER"),
                        ResourceBundle.getInstance().getString("NAME"), serverStrings);
                groupDropdown.addListener(item -> groupChanged(item));
                // Both dropdowns start disabled; reportChanged enables each one when the chosen
                // report uses a server or a group.
                groupDropdown.setEnabled(false, true);
                groupLabel.setEnabled(false);
                groupContainer.add(BorderLayout.CENTER, groupDropdown);
                groupContainer.add(BorderLayout.WEST, groupLabel);
                groupContainer.getAllStyles().setMargin(margin / 2, margin / 2, 0, 0);
                serverDropdown.setEnabled(false, true);
                // Preselects the signed-in user's name when it is among the servers.
                if (serverStrings.contains(Manager.getUser().getName())) {
                    serverDropdown.setSelectedByString(Manager.getUser().getName());
                }
                serverLabel.setEnabled(false);
                serverContainer.add(BorderLayout.CENTER, serverDropdown);
                serverContainer.add(BorderLayout.WEST, serverLabel);
                serverContainer.getAllStyles().setMargin(margin / 2, margin / 2, 0, 0);

                lastClockIn.setOppositeSide(false);
                lastClockIn.getAllStyles().setFont(Utilities.font(Configuration.getFontSize()));
                lastClockIn.getAllStyles().setMargin(margin, margin, 0, 0);
                lastClockIn.getAllStyles().setMarginUnit(com.codename1.ui.plaf.Style.UNIT_TYPE_PIXELS);
                // The last-clock-in and last-open choices start hidden, and the since-date row is
                // hidden through its container below; reportChanged shows each one as the chosen
                // report allows.
                lastClockIn.setVisible(false);

                lastOpen.setOppositeSide(false);
                lastOpen.getAllStyles().setFont(Utilities.font(Configuration.getFontSize()));
                lastOpen.getAllStyles().setMargin(margin, margin, 0, 0);
                lastOpen.getAllStyles().setMarginUnit(com.codename1.ui.plaf.Style.UNIT_TYPE_PIXELS);
                lastOpen.setVisible(false);

                sinceDate.setOppositeSide(false);
                sinceDate.getAllStyles().setFont(Utilities.font(Configuration.getFontSize()));
                sinceDate.getAllStyles().setMargin(margin, margin, 0, 0);
                sinceDate.getAllStyles().setMarginUnit(com.codename1.ui.plaf.Style.UNIT_TYPE_PIXELS);

                Calendar calendar = Calendar.getInstance();
                // The year of the store's opened date, or of today when it has none, is passed
                // along with the current year and today's date.
                calendar.setTime(Manager.getStore().getOpenedOn() == null ? new Date() : Manager.getStore().getOpenedOn());
                sinceDateCalendar = new TimeDateSelector(new Date(), calendar.get(Calendar.YEAR), Calendar.getInstance().get(Calendar.YEAR), false);
                sinceDateContainer = FlowLayout.encloseMiddle(sinceDate, sinceDateCalendar);
                sinceDateContainer.setVisible(false);
                sinceDateCalendar.setEnabled(false);
                // Groups the three radio buttons so at most one period choice is selected at a
                // time.
                new ButtonGroup(lastClockIn, lastOpen, sinceDate);

                // Thin filled bar between the report buttons and the options, drawn from 1 unit of
                // top and bottom padding with no content.
                Container divider = new Container();
                divider.getAllStyles().setBgColor(0x425065);
                divider.getAllStyles().setBgTransparency(255);
                divider.getAllStyles().setPadding(1, 1, 0, 0);
                divider.getAllStyles().setMargin(margin * 2, margin * 2, margin * 2, margin * 2);
                divider.getAllStyles().setMarginUnit(com.codename1.ui.plaf.Style.UNIT_TYPE_PIXELS);

                optionsContainer.addAll(divider, serverContainer, groupContainer, GridLayout.encloseIn(3, lastClockIn, lastOpen, sinceDateContainer));


                // Buttons are added to buttonGroup in getReports order, so buttonGroup's selected
                // index in view points into the same list.
                for (ReportInfo report : reportsInfo.getReports()) {
                    SelnotoButton button = new SelnotoButton.Builder()
                            .setText(ResourceBundle.getInstance().getString(report.getName()))
                            .setBgColor(561351)
                            .build();

                    if (report.isDisabled()) {
                        button.setEnabled(false);
                    } else {
                        button.setEnabled(true);
                    }

                    button.addActionListener(event -> reportChanged(report));
                    buttonGroup.add(button);
                    if (report.getOptions() != null && report.getOptions().size() > 0) {
                        // Inserting the uppercase ALL entry at index 0 changes the report's own
                        // options list, which is why view skips that first entry when ALL is
                        // chosen.
                        report.getOptions().add(0, ResourceBundle.getInstance().getString("ALL").toUpperCase());
                        Dropdown<String> options = new Dropdown<>("", "", report.getOptions());
                        // The report button and its options dropdown share one grid cell, side by
                        // side.
                        Container optionsRow = new Container(new GridLayout(1, 2));
                        optionsRow.addAll(button, options);
                        optionsMap.put(report, options);
                        reportContainer.add(optionsRow);
                    } else {
                        reportContainer.add(button);
                    }
                }
            }
        } catch (Exception ex) {
            // Any failure while loading the menu is only logged, leaving the panel built as far as
            // it got.
            Log.e(ex);
        }

    }

    /**
     * Reconfigures the controls for the chosen report: each control is enabled when its flag is
     * set and disabled otherwise, hidden period choices are also deselected so a stale choice is
     * not sent, and the group list is rebuilt each time.
     */
    private void reportChanged(ReportInfo report) {
        if (report.isServer()) {
            serverLabel.setEnabled(true);
            serverDropdown.setEnabled(true, true);
        } else {
            serverLabel.setEnabled(false);
            serverDropdown.setEnabled(false, true);
        }
        // All-groups reports get ALL in front, plus a DIVIDER after it when there are no parent
        // groups, so ALL stays apart from the groups; e.g. no parents and groups g1, g2 give ALL,
        // -----, g1, g2. view undoes these offsets.
        if (report.isAllGroups()) {
            ArrayList<String> strings = new ArrayList<>(groupStrings);
            if (reportsInfo.getParentGroups().isEmpty()) {
                strings.add(0, DIVIDER);
            }
            strings.add(0, ResourceBundle.getInstance().getString("ALL"));
            groupDropdown.setItems(strings, null);
        } else {
            groupDropdown.setItems(groupStrings, null);
        }
        if (report.isGroup()) {
            groupLabel.setEnabled(true);
            groupDropdown.setEnabled(true, true);
        } else {
            groupLabel.setEnabled(false);
            groupDropdown.setEnabled(false, true);
        }

        if (report.isLastClockIn()) {
            lastClockIn.setVisible(true);
            lastClockIn.setEnabled(true);
        } else {
            lastClockIn.setVisible(false);
            lastClockIn.setEnabled(false);
            lastClockIn.setSelected(false);
        }
        if (report.isLastOpen()) {
            lastOpen.setVisible(true);
            lastOpen.setEnabled(true);
        } else {
            lastOpen.setVisible(false);
            lastOpen.setEnabled(false);
            lastOpen.setSelected(false);
        }
        if (report.isDate()) {
            sinceDateContainer.setVisible(true);
            sinceDateCalendar.setEnabled(true);
            sinceDate.setEnabled(true);
        } else {
            sinceDateContainer.setVisible(false);
            sinceDateCalendar.setEnabled(false);
            sinceDate.setEnabled(false);
            sinceDate.setSelected(false);
        }

        // When no period is selected, a default is picked in the order last open, last clock-in,
        // then since date.
        if (!lastOpen.isSelected() && !lastClockIn.isSelected() && !sinceDate.isSelected()) {
            if (report.isLastOpen()) {
                lastOpen.setSelected(true);
            } else if (report.isLastClockIn()) {
                lastClockIn.setSelected(true);
            } else if (report.isDate()) {
                sinceDate.setSelected(true);
            }
        }
        repaint();
    }

    /**
     * Disables the view button while the DIVIDER entry is chosen and enables it for any other
     * string; non-string items change nothing.
     */
    private void groupChanged(Object group) {
        if (group instanceof String) {
            String str = (String) group;
            if (str.equals(DIVIDER)) {
                viewButton.setEnabled(false);
            } else {
                viewButton.setEnabled(true);
            }
        }
    }

    /**
     * Builds the request from the selected report and controls, then either runs one request per
     * option or posts once and shows the lines, or the HTML when there are no lines.
     */
    private void view() {
        ReportInfo reportInfo = reportsInfo.getReports().get(buttonGroup.getSelectedIndex());
        com.selnoto.touchscreen.ui.Report report = new com.selnoto.touchscreen.ui.Report();
        String parentGroupId = null;
        Long groupId = null;
        int groupIndex = groupDropdown.getSelectedIndex();

        // For all-groups reports, index 0 is ALL and a negative index means nothing is selected;
        // both leave the parent group and the group null.
        if (!(reportInfo.isAllGroups() && groupIndex <= 0)) {
            // Removes the ALL entry and, when there are no parent groups, the DIVIDER added after
            // it, so the index lines up with groupStrings.
            if (reportInfo.isAllGroups()) {
                if (reportsInfo.getParentGroups().isEmpty()) {
                    groupIndex--;
                }
                groupIndex--;
            }
            if (reportInfo.isGroup() && groupIndex >= 0) {
                ArrayList<String> parentGroups = reportsInfo.getParentGroups();
                ArrayList<Map> groups = reportsInfo.getGroups();
                // An index below the parent count picks a parent group, an index equal to it is
                // the DIVIDER and picks nothing, and a larger one skips parents and divider; e.g.
                // parents A, B and groups g1, g2 in an all-groups list: g1 at index 4 becomes 3,
                // then groups.get(3 - 2 - 1) is g1.
                if (!parentGroups.isEmpty()) {
                    if (groupIndex < parentGroups.size()) {
                        parentGroupId = parentGroups.get(groupIndex);
                    } else if (groupIndex > parentGroups.size()) {
                        Map map = groups.get(groupIndex - reportsInfo.getParentGroups().size() - 1);
                        groupId = Long.parseLong((String)map.get("id"));
                    }
                } else {
                    // Without parent groups groupStrings has no divider, so the index is the
                    // group's position directly.
                    Map map = groups.get(groupIndex);
                    groupId = Long.parseLong((String)map.get("id"));
                }
            }
        }

        report.setName(reportInfo.getName());
        // The parent group is always set, possibly to null, while the group is set only for
        // reports that use groups.
        report.setParentGroup(parentGroupId);
        if (reportInfo.isGroup()) {
            report.setGroup(groupId);
        }
        if (reportInfo.isServer() && serverDropdown.getSelectedIndex() >= 0) {
            // Server ids arrive as strings in the server maps and are parsed to Long.
            Long serverId = Long.parseLong((String)reportsInfo.getServers().get(serverDropdown.getSelectedIndex()).get("id"));
            report.setServer(serverId);
        }
        if (reportInfo.isLastClockIn() && lastClockIn.isSelected()) {
            report.setLastClockIn(true);
        }
        if (reportInfo.isLastOpen() && lastOpen.isSelected()) {
            report.setLastOpen(true);
        }
        if (reportInfo.isDate() && sinceDate.isSelected()) {
            report.setDate(sinceDateCalendar.getDate());
        }
        // Reports with options send one request per option on the same Report object and join all
        // the returned lines. ALL requests every entry in the options list after the ALL entry.
        if (optionsMap.get(reportInfo) != null) {
            ArrayList<ArrayList<String>> lines = new ArrayList<>();
            Dropdown options = optionsMap.get(reportInfo);
            String selected = options.getSelectedString();
            // Compared with the same uppercase text inserted in the constructor, so the subList
            // from 1 leaves out only that entry.
            if (selected.equals(ResourceBundle.getInstance().getString("ALL").toUpperCase())) {
                for (String option : reportInfo.getOptions().subList(1, reportInfo.getOptions().size())) {
                    report.setOption(option);
                    lines.addAll(getLinesReport(report));
                }
            } else {
                report.setOption(selected);
                lines.addAll(getLinesReport(report));
            }
            // Shows the joined lines once, after every option's request has returned.
            Report.showReport(ResourceBundle.getInstance().getString(reportInfo.getName()), lines);
        } else {
            // The processing modal is removed in finally, so it closes even when the request
            // throws.
            AsyncModal.showProcessing();
            try {
                ResponseEventMessage response = FormManager.WSSERVICE.postRequest("/ui/store/report", report);
                Mappable mappable = response.getMappable();
                if (mappable instanceof com.selnoto.touchscreen.ui.Report) {
                    // The reply replaces the request object, so the lines or HTML shown come from
                    // the response.
                    report = (com.selnoto.touchscreen.ui.Report) mappable;
                    if (report.getLines() != null) {
                        Report.showReport(ResourceBundle.getInstance().getString(reportInfo.getName()), report.getLines());
                    } else if (report.getHtml() != null) {
                        Report.showReport(ResourceBundle.getInstance().getString(reportInfo.getName()), report.getHtml());
                    }
                }
            } catch (Exception ex) {
                Log.e(ex);
            } finally {
                AsyncModal.disposeProcessing();
            }
        }
    }

    /**
     * Posts the report once and returns its lines, or an empty list when the response is not a
     * Report, has no lines or the request fails; it shows and disposes its own processing modal,
     * so an ALL run shows one per option.
     */
    public ArrayList<ArrayList<String>> getLinesReport(com.selnoto.touchscreen.ui.Report report) {
        ArrayList<ArrayList<String>> lines = new ArrayList<>();
        AsyncModal.showProcessing();
        try {
            ResponseEventMessage response = FormManager.WSSERVICE.postRequest("/ui/store/report", report);
            Mappable mappable = response.getMappable();
            if (mappable instanceof com.selnoto.touchscreen.ui.Report) {
                report = (com.selnoto.touchscreen.ui.Report) mappable;
                if (report.getLines() != null) {
                    lines = report.getLines();
                }
            }
        } catch (Exception ex) {
            Log.e(ex);
        } finally {
            AsyncModal.disposeProcessing();
        }
        return lines;
    }

    /**
     * Any report selection enables viewing, even after groupChanged disabled it for the divider.
     */
    @Override
    public void selectChanged(SelnotoButton selected) {
        viewButton.setEnabled(true);
    }

}
