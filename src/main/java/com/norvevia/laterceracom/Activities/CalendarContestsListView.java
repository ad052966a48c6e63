package com.norvevia.laterceracom.Activities;

import com.norvevia.laterceracom.R;

/**
 * The club's contests (drawer nav_contests, club home's contests button): the events screen over
 * the contests list.
 */
public class CalendarContestsListView extends CalendarEventListView {
    public CalendarContestsListView() {
        URL = "http://api.backend.example/club/contests/";
        title = R.string.club_contests_title;
    }
}
