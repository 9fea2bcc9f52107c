/*
 * Stands in for the store back-office server, which is not part of this project: the text
 * reports a terminal asks for with POST store/report ({server, start, end, jsp, charsPerLine}),
 * built from the stored orders, attendance and users. "jsp" names the report: time sheets and
 * labor cost come from attendance, Phonebook lists the users, anything else is sales. A jsp
 * without "Txt" answers the same lines as HTML (in a pre element, each ending in a newline).
 */
package storeserver;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Map;
import java.util.TreeMap;

import static storeserver.StoreData.date;
import static storeserver.StoreData.num;

final class Report {
    private Report() {
    }

    static JSONArray build(StoreData d, JSONObject in) {
        String jsp = in.optString("jsp");
        int width = (int) num(in, "charsPerLine", 42);
        long start = date(in, "start", 0), end = date(in, "end", Long.MAX_VALUE);
        String server = in.optString("server", "");
        JSONArray lines = new JSONArray().put(center(jsp.replaceAll("^Report(Txt)?|\\.jsp$", ""), width))
                .put(pad("From", StoreData.fmt(start).substring(0, 16).replace('T', ' '), width))
                .put(pad("To", StoreData.fmt(Math.min(end, System.currentTimeMillis())).substring(0, 16).replace('T', ' '), width));
        if (jsp.contains("Phonebook")) {
            for (JSONObject u : d.all("users")) {
                lines.put(pad(u.optString("firstName") + " " + u.optString("lastName"), u.optString("cellNumber", u.optString("homeNumber")), width));
            }
        } else if (jsp.contains("TimeSheet") || jsp.contains("Labor")) {
            long minutes = 0, cost = 0;
            for (JSONObject a : d.all("attendance")) {
                long from = date(a, "startTime", 0), to = date(a, "endTime", System.currentTimeMillis());
                if (from >= start && from <= end && (server.isEmpty() || server.equals(a.optString("user")))) {
                    JSONObject user = d.get("users", a.optString("user"));
                    long m = (to - from) / 60000;
                    minutes += m;
                    cost += m * num(a, "hourlyWages", 0) / 60;
                    lines.put(pad(user == null ? a.optString("user") : user.optString("firstName") + " " + user.optString("lastName"),
                            StoreData.fmt(from).substring(5, 16).replace('T', ' ') + " " + hours(m), width));
                }
            }
            lines.put(pad("Hours", hours(minutes), width));
            if (jsp.contains("Labor")) {
                lines.put(pad("Labor cost", money(cost), width));
            }
        } else {
            int count = 0;
            long tips = 0;
            Map<String, Long> byType = new TreeMap<>();
            for (JSONObject o : d.all("orders")) {
                long closed = date(o, "closeDate", -1);
                if (closed >= start && closed <= end && (server.isEmpty() || server.equals(o.optString("server")))) {
                    count++;
                    for (Object p : Orders.list(o, "payments")) {
                        JSONObject payment = (JSONObject) p;
                        if (!payment.has("voidBy")) {
                            byType.merge("Payment type " + payment.optString("type"), Orders.total(payment), Long::sum);
                            tips += num(payment, "tip", 0);
                        }
                    }
                }
            }
            lines.put(pad("Orders", Integer.toString(count), width));
            for (Map.Entry<String, Long> e : byType.entrySet()) {
                lines.put(pad(e.getKey(), money(e.getValue()), width));
            }
            lines.put(pad("Tips", money(tips), width));
            lines.put(pad("Total", money(byType.values().stream().mapToLong(Long::longValue).sum()), width));
        }
        if (!jsp.contains("Txt")) {
            JSONArray html = new JSONArray().put("<pre>\n");
            lines.forEach(line -> html.put(line.toString().replace("&", "&amp;").replace("<", "&lt;") + "\n"));
            return html.put("</pre>");
        }
        return lines;
    }

    static String pad(String left, String right, int width) {
        return left + " ".repeat(Math.max(1, width - left.length() - right.length())) + right;
    }

    static String center(String text, int width) {
        return " ".repeat(Math.max(0, (width - text.length()) / 2)) + text;
    }

    static String money(long cents) {
        return (cents < 0 ? "-" : "") + Math.abs(cents) / 100 + "." + String.format("%02d", Math.abs(cents) % 100);
    }

    private static String hours(long minutes) {
        return minutes / 60 + ":" + String.format("%02d", minutes % 60);
    }
}
