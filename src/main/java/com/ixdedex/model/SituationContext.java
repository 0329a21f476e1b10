/*
 * Snapshots the situation the app is used in: the API site, whether the device is a phone or a
 * tablet, the weekday, a coarse period of the day and the creation time. newForContext derives
 * site and device from the Android Context and hands off to newForSiteAndDevice. That method maps
 * the current hour onto one of the PERIODS and the weekday onto one of the DAYS. Day and Period
 * are small parcelable value types, so the whole snapshot can be written to and read back from a
 * Parcel.
 */
package com.ixdedex.model;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.Calendar;
import java.util.Date;

public class SituationContext implements Parcelable {
    private static final String LOG_TAG = SituationContext.class.getSimpleName();

    private String site;
    private Day day;
    private Period period;
    private Date time;

    /**
     * Weekday whose value runs from 0 for Sunday to 6 for Saturday, matching Calendar.DAY_OF_WEEK
     * minus one.
     */
    public static class Day implements Parcelable {
        public final int value;
        public final String label;

        public Day(int value, String label) {
            this.value = value;
            this.label = label;
        }

        @Override
        public String toString() {
            return String.format("Day<%s>", this.label);
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            // Write order must match the private Parcel constructor, which reads value and then
            // label.
            out.writeInt(this.value);
            out.writeString(this.label);
        }

        public static final Parcelable.Creator<Day> CREATOR
                = new Parcelable.Creator<Day>() {
            public Day createFromParcel(Parcel in) {
                return new Day(in);
            }

            public Day[] newArray(int size) {
                return new Day[size];
            }
        };

        private Day(Parcel in) {
            this.value = in.readInt();
            this.label = in.readString();
        }
    }

    /**
     * Each entry's value equals its index, from Sunday at 0 to Saturday at 6.
     */
    public static Day[] DAYS = new Day[]{
            new Day(0, "Sunday"),
            new Day(1, "Monday"),
            new Day(2, "Tuesday"),
            new Day(3, "Wednesday"),
            new Day(4, "Thursday"),
            new Day(5, "Friday"),
            new Day(6, "Saturday")
    };

    /**
     * A span of hours in the day, with minHour and maxHour both inclusive.
     */
    public static class Period implements Parcelable {
        public final int value;
        public final String label;
        public final int minHour;
        public final int maxHour;

        public Period(int value, String label, int minHour, int maxHour) {
            this.value = value;
            this.label = label;
            this.minHour = minHour;
            this.maxHour = maxHour;
        }

        public boolean coversHour(int hour) {
            // Inclusive at both ends, so Morning (4 to 8) covers hour 8 but not hour 9.
            return hour >= this.minHour && hour <= this.maxHour;
        }

        @Override
        public String toString() {
            return String.format("Period<%s>", this.label);
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            // Order must match the Parcel constructor: value, label, minHour, maxHour.
            out.writeInt(this.value);
            out.writeString(this.label);
            out.writeInt(this.minHour);
            out.writeInt(this.maxHour);
        }

        public static final Parcelable.Creator<Period> CREATOR
                = new Parcelable.Creator<Period>() {
            public Period createFromParcel(Parcel in) {
                return new Period(in);
            }

            public Period[] newArray(int size) {
                return new Period[size];
            }
        };

        private Period(Parcel in) {
            this.value = in.readInt();
            this.label = in.readString();
            this.minHour = in.readInt();
            this.maxHour = in.readInt();
        }
    }

    /**
     * Together the spans cover hours 0 to 23, each exactly once. Late Night takes the hours after
     * midnight and has value 5, which newForSiteAndDevice checks.
     */
    public static Period[] PERIODS = new Period[]{
            new Period(0, "Morning", 4, 8),
            new Period(1, "Late Morning", 9, 11),
            new Period(2, "Afternoon", 12, 16),
            new Period(3, "Evening", 17, 20),
            new Period(4, "Night", 21, 23),
            new Period(5, "Late Night", 0, 3)
    };

    public static final String DEVICE_PHONE = "android-phone";
    public static final String DEVICE_TABLET = "android-tablet";

    private String device;

    public static SituationContext newForContext(Context context) {
        String site = Site.get(context);

        // screenLayout packs several fields. Masking with SCREENLAYOUT_SIZE_MASK isolates the size
        // class, which rises from small through normal and large to xlarge. A large or xlarge
        // screen therefore reports as a tablet, and a normal screen as a phone.
        int screenLayout = context.getResources().getConfiguration().screenLayout;
        // Large and xlarge screens count as tablets.
        boolean screenIsLarge = (screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
        String device = screenIsLarge ? DEVICE_TABLET : DEVICE_PHONE;

        return SituationContext.newForSiteAndDevice(site, device);
    }

    public static SituationContext newForSiteAndDevice(String site, String device) {
        Calendar calendar = Calendar.getInstance();

        // HOUR_OF_DAY runs from 0 to 23 in local time; for example, 14 at 2 PM falls in Afternoon.
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        // Yes, this does return us the object that we're looking up, but don't want to introduce
        // a compile error.
        Period period = PERIODS[0];
        // The first matching period wins, and because the spans never overlap exactly one matches.
        for (Period p : PERIODS) {
            if (p.coversHour(hour)) {
                period = p;
                break;
            }
        }

        // DAY_OF_WEEK runs from 1 (Sunday) to 7 (Saturday), so subtracting one gives the 0 to 6
        // values used in DAYS.
        int dayNum = calendar.get(Calendar.DAY_OF_WEEK) - 1;
        // If it's late night and currently future than midnight, we shift the day back by one.
        if (period.value == 5) {
            // Monday at 02:00 gives dayNum 1, which becomes Sunday at 0. Sunday at 01:00 gives 0,
            // which wraps to Saturday at 6. Late night is thus counted with the evening before.
            dayNum = dayNum == 0 ? 6 : dayNum - 1;
        }

        // Yes, this does return us the object that we're looking up, but don't want to introduce
        // a compile error.
        Day day = DAYS[0];
        // Looks the day up by value rather than by index; this finds the same entry because each
        // value equals its position.
        for (Day d : DAYS) {
            if (d.value == dayNum) {
                day = d;
                break;
            }
        }

        return new SituationContext(site, day, period, device);
    }

    public SituationContext(String site, Day day, Period period, String device) {
        this.site = site;
        this.day = day;
        this.period = period;
        this.device = device;
        // The time is read at construction, separately from the Calendar read in
        // newForSiteAndDevice.
        this.time = new Date();
    }

    public String getSite() {
        return this.site;
    }

    public Date getTime() {
        return this.time;
    }

    public Day getDay() {
        return this.day;
    }

    public Period getPeriod() {
        return this.period;
    }

    public String getDevice() {
        return this.device;
    }

    @Override
    public String toString() {
        return String.format("SituationContext<%s - %s - %s>", this.getDevice(), this.getDay(), this.getPeriod());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(this.site);
        // Day and Period are written as parcelables, and the Parcel constructor reads them back
        // with this class's loader. The write order here must match the reads there.
        out.writeParcelable(this.day, 0);
        out.writeParcelable(this.period, 0);
        out.writeString(this.device);
        out.writeLong(this.time.getTime());
    }

    public static final Parcelable.Creator<SituationContext> CREATOR
            = new Parcelable.Creator<SituationContext>() {
        public SituationContext createFromParcel(Parcel in) {
            return new SituationContext(in);
        }

        public SituationContext[] newArray(int size) {
            return new SituationContext[size];
        }
    };

    private SituationContext(Parcel in) {
        ClassLoader loader = SituationContext.class.getClassLoader();
        this.site = in.readString();
        this.day = in.readParcelable(loader);
        this.period = in.readParcelable(loader);
        this.device = in.readString();
        // The time travels as epoch milliseconds and is rebuilt into a Date.
        this.time = new Date(in.readLong());
    }
}
