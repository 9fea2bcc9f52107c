/*
 * Asks the Ctuit labor-schedule web service whether a user is scheduled to work right now, for
 * stores that turn this on with a parameter. isScheduled reads the credentials and the location
 * from store parameters and requests the user's schedule lines for the two hours around the
 * current time. It parses the JSON root list into Schedule objects and returns true on the first
 * line whose job matches the role and whose adjusted start-to-end window contains now. Schedule
 * and its nested Break each fill themselves from one JSON map through a MappingFactory. offsetAt
 * turns the service's zoneless times into store time.
 */
package com.selnoto.touchscreen.ctuit;

import com.codename1.io.Log;
import com.codename1.io.rest.Rest;
import com.codename1.system.NativeLookup;
import com.codename1.util.regex.StringReader;
import com.selnoto.db.MappableAdapter;
import com.selnoto.db.MappingFactory;
import com.selnoto.one.util.DateFormatter;
import com.selnoto.security.Role;
import com.selnoto.touchscreen.FetchResult;
import com.selnoto.touchscreen.MappingFactoryAdapter;
import com.selnoto.touchscreen.ObjectMapperProvider;
import com.selnoto.touchscreen.Store;
import com.selnoto.touchscreen.User;
import com.selnoto.util.Status;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

public class Ctuit {
    /**
     * One native formatter is shared by every call. isScheduled sets its pattern before each use.
     */
    private static final DateFormatter nativeFormatter = NativeLookup.create(DateFormatter.class);  

    /**
     * A missing parameter or any value other than "true", ignoring case, gives false.
     */
    public static boolean useCtuit(Store store) {
        return Boolean.parseBoolean(store.getParam("CTUIT_ENABLED"));        
    } 
    
    /**
     * Returns false for a non-success status, a missing root list, no matching line, or any
     * exception inside the try, which is logged. A null role accepts every job; otherwise the job
     * name must equal the role name exactly.
     */
    public static boolean isScheduled(Store store, User user, Role role) {
        boolean isScheduled = false;
        Calendar calendar = Calendar.getInstance();
        // The value is in minutes, because it is subtracted with Calendar.MINUTE. A missing value
        // means 0. A non-numeric value throws NumberFormatException, and since this line is before
        // the try block, the exception reaches the caller.
        int earlyThreshold = store.getParam("CLOCK_IN_ALLOWED_EARLY_TIME") == 
          null ? 0 : Integer.parseInt(store.getParam("CLOCK_IN_ALLOWED_EARLY_TIME"));
        Date now = new Date();

        String userId = store.getParam("CTUIT_USER_ID");
        String apiToken = store.getParam("CTUIT_API_TOKEN");
        String locationId = store.getParam("CTUIT_LOCATION_ID");
        String startDate = "";
        String endDate = "";
        Status status = new Status();      
        nativeFormatter.setPattern("yyyy-MM-dd'T'HH:mm:ss");

        // The query range runs from one hour before now to one hour after, with no zone in the
        // text: at 12:30 it covers 11:30 to 13:30. The first add moves back one hour, and the
        // second moves forward two hours from there.
        calendar.add(Calendar.HOUR, -1);
        startDate = nativeFormatter.format(calendar.getTime().getTime());
        calendar.add(Calendar.HOUR, 2);
        endDate = nativeFormatter.format(calendar.getTime().getTime());

        // Location, user id and both times form the URL path, while the credentials go in the
        // X-UserID and X-UserAuthToken headers.
        String destination = "https://api.ctuit.com/API/LineLaborSchedule/Selnoto/" + 
          locationId + "/" + user.getId() + "/" + startDate + "/" + endDate;
        Log.p("Ctuit: post url: " + destination);

        try {        
            // Connect and read timeouts are 5 and 10 seconds. The fetch outcome is recorded in
            // status, which is checked before the body is parsed.
            FetchResult result = FetchResult.fetchAsString(Rest.get(destination).timeout(5000).readTimeout(10000).
              header("X-UserID", userId).header("X-UserAuthToken", apiToken).jsonContent(), 5000, 10000, status);

            if (status.isSuccess()) {                
                Map<String, Object> map = ObjectMapperProvider.getJSONParser().parseJSON(new StringReader(result.getResponseData())); 
                if (map.get("root") != null) {
                    List<Map> list = (List)map.get("root");
                    MappingFactoryAdapter factory = new MappingFactoryAdapter(store, store, store);                
   
                    for (Map m : list) {
                        Schedule schedule = new Schedule();

                        // Zero milliseconds and a zero offset are appended so the times parse as
                        // UTC. The store's offset in effect at that time is then removed below.
                        if (m.get("endTime") != null) {                                            
                            m.put("endTime", m.get("endTime") + ".000-0000");
                        } 

                        if (m.get("startTime") != null) {                                            
                            m.put("startTime", m.get("startTime") + ".000-0000");
                        } 
                        
                        schedule.read(factory, m);
                        
                        if (role == null || schedule.getJobName().equals(role.getName())) {                          
                            Calendar in = Calendar.getInstance();
                            Calendar out = Calendar.getInstance();

                            // With a 15 minute threshold, a 09:00 start opens the window at 08:45.
                            // Removing the store's offset at that time turns the UTC-parsed wall
                            // time into store time: with a -5 h offset, 09:00 becomes 14:00 UTC.
                            in.setTime(schedule.getStartTime());
                            in.add(Calendar.MINUTE, -earlyThreshold);
                            in.add(Calendar.MILLISECOND, -offsetAt(store.getTimeZone(), schedule.getStartTime()));

                            out.setTime(schedule.getEndTime());
                            out.add(Calendar.MILLISECOND, -offsetAt(store.getTimeZone(), schedule.getEndTime()));

                            // Both bounds are strict, so a moment exactly at the window's start or
                            // end does not count. The loop stops at the first line that matches.
                            if (in.getTime().getTime() < now.getTime() && out.getTime().getTime() > now.getTime()) {
                                isScheduled = true;
                                break;
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            Log.e(e);
        }

        return isScheduled;
    }

    /**
     * Takes the year, month, day, weekday and time of day from the date as read in GMT, which is
     * the wall time as the service wrote it. It then asks tz for its offset at that local time in
     * the AD era, so daylight saving follows the local date. For a zone at UTC-5, the result is
     * -18,000,000 ms.
     */
    private static int offsetAt(TimeZone tz, Date wallTimeAsUtc) {
        Calendar c = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        c.setTime(wallTimeAsUtc);
        int millis = ((c.get(Calendar.HOUR_OF_DAY) * 60 + c.get(Calendar.MINUTE)) * 60
          + c.get(Calendar.SECOND)) * 1000 + c.get(Calendar.MILLISECOND);
        return tz.getOffset(1, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DATE),
          c.get(Calendar.DAY_OF_WEEK), millis);
    }

    /**
     * One line of the schedule response, holding the employee, job, start and end times, and
     * optional breaks.
     */
    public static class Schedule extends MappableAdapter {
        protected long employeeId;
        protected long employeeNumber;
        protected Date endTime;
        protected Date startTime;
        protected String firstName;
        protected String lastName;
        protected long jobId;
        protected String jobName;
        protected long lineLaborScheduleId;
        protected ArrayList<Break> lineLaborScheduleBreaks;                

        public Schedule() {
        }

        public void read(MappingFactory factory, Map map) throws Exception {
            setEmployeeId(factory.getLong(map, "employeeId"));
            setEmployeeNumber(factory.getLong(map, "employeeNumber"));
            setEndTime(factory.getDate(map, "endTime"));
            setStartTime(factory.getDate(map, "startTime"));
            setFirstName(factory.getString(map, "firstName"));
            setLastName(factory.getString(map, "lastName"));
            setJobId(factory.getLong(map, "jobId"));
            setJobName(factory.getString(map, "jobName"));
            setLineLaborScheduleId(factory.getLong(map, "lineLaborScheduleId")); 

            // The break list is built only when the key is present, so otherwise it stays null
            // rather than empty.
            if (map.get("lineLaborScheduleBreaks") != null) {
                ArrayList<Break> list = new ArrayList<Break>();
                for (Map m : (ArrayList<Map>)map.get("lineLaborScheduleBreaks")) {
                    Break b = new Break();
                    b.read(factory, m);
                    list.add(b);
                }
                setLineLaborScheduleBreaks(list); 
            }  
        }

        public long getEmployeeId() {
            return employeeId;
        }
    
        public void setEmployeeId(long employeeId) {
            this.employeeId = employeeId;
        }        
        
        public long getEmployeeNumber() {
            return employeeNumber;
        }
    
        public void setEmployeeNumber(long employeeNumber) {
            this.employeeNumber = employeeNumber;
        }

        public Date getEndTime() {
            return endTime;
        }
    
        public void setEndTime(Date endTime) {
            this.endTime = endTime;
        }

        public Date getStartTime() {
            return startTime;
        }
    
        public void setStartTime(Date startTime) {
            this.startTime = startTime;
        }

        public String getFirstName() {
            return firstName;
        }
    
        public void setFirstName(String firstName) {
            this.firstName = firstName;
        }     
        
        public String getLastName() {
            return lastName;
        }
    
        public void setLastName(String lastName) {
            this.lastName = lastName;
        }
        
        public long getJobId() {
            return jobId;
        }
    
        public void setJobId(long jobId) {
            this.jobId = jobId;
        }  

        public String getJobName() {
            return jobName;
        }
    
        public void setJobName(String jobName) {
            this.jobName = jobName;
        }  
        
        public long getLineLaborScheduleId() {
            return lineLaborScheduleId;
        }
    
        public void setLineLaborScheduleId(long lineLaborScheduleId) {
            this.lineLaborScheduleId = lineLaborScheduleId;
        }        
        
        public ArrayList<Break> getLineLaborScheduleBreaks() {
            return lineLaborScheduleBreaks;
        }
    
        public void setLineLaborScheduleBreaks(ArrayList<Break> lineLaborScheduleBreaks) {
            this.lineLaborScheduleBreaks = lineLaborScheduleBreaks;
        } 

        /**
         * This is a non-static inner class, so each Break needs an enclosing Schedule, which
         * Schedule.read supplies when it calls new Break(). duration is stored as the factory
         * returns it, with no unit conversion.
         */
        public class Break extends MappableAdapter {
            protected long breakId;
            protected long scheduleId;
            protected Date startTime;
            protected long duration;

            public Break() {
            }
    
            public void read(MappingFactory factory, Map map) throws Exception {
                setBreakId(factory.getLong(map, "breakId"));
                setScheduleId(factory.getLong(map, "scheduleId"));
                setStartTime(factory.getDate(map, "startTime"));
                setDuration(factory.getLong(map, "duration"));
            }

            public long getBreakId() {
                return breakId;
            }
        
            public void setBreakId(long breakId) {
                this.breakId = breakId;
            }
            
            public long getScheduleId() {
                return scheduleId;
            }
        
            public void setScheduleId(long scheduleId) {
                this.scheduleId = scheduleId;
            }
            
            public Date getStartTime() {
                return startTime;
            }
        
            public void setStartTime(Date startTime) {
                this.startTime = startTime;
            }

            public long getDuration() {
                return duration;
            }
        
            public void setDuration(long duration) {
                this.duration = duration;
            }     
        }
    }    
}
