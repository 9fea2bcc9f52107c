/*
 * Labels a course number for display: a negative course shows "-", otherwise the localized COURSE
 * label, a colon and the number, for example label: 2.
 */
package com.selnoto;

import com.selnoto.util.ResourceBundle;

public class CourseInfo {
    private int course = 0;

    private ResourceBundle resource = null;

    public CourseInfo(final ResourceBundle resource, final int course) {
        this.resource = resource;
        this.course = course;
    }

    public int getCourse() {
        return course;
    }

    @Override
    public String toString() {
        return course < 0 ? "-" : resource.getString("COURSE") + ": " + course;
    }
}
