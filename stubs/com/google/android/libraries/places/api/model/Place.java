// Stand-in for the Places SDK: a place's details as the stub API server gives them, parcelable as
// Places' own is; the real service is not rebuilt.
package com.google.android.libraries.places.api.model;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.List;

public final class Place implements Parcelable {
    public enum Field {
        ID,
        NAME,
        ADDRESS,
        LAT_LNG,
        PHONE_NUMBER,
        WEBSITE_URI,
        OPENING_HOURS,
        RATING
    }

    private final String id;
    private final String name;
    private final String address;
    private final LatLng latLng;
    private final String phoneNumber;
    private final Uri websiteUri;
    private final OpeningHours openingHours;
    private final Double rating;

    public Place(String id, String name, String address, LatLng latLng, String phoneNumber, Uri websiteUri,
                 OpeningHours openingHours, Double rating) {
        this.id = id;
        this.name = name;
        this.address = address;
        this.latLng = latLng;
        this.phoneNumber = phoneNumber;
        this.websiteUri = websiteUri;
        this.openingHours = openingHours;
        this.rating = rating;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getAddress() {
        return address;
    }

    public LatLng getLatLng() {
        return latLng;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public Uri getWebsiteUri() {
        return websiteUri;
    }

    public OpeningHours getOpeningHours() {
        return openingHours;
    }

    public Double getRating() {
        return rating;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(id);
        out.writeString(name);
        out.writeString(address);
        out.writeInt(latLng != null ? 1 : 0);
        if (latLng != null) {
            out.writeDouble(latLng.latitude);
            out.writeDouble(latLng.longitude);
        }
        out.writeString(phoneNumber);
        out.writeParcelable(websiteUri, flags);
        out.writeValue(rating);
        List<Period> periods = openingHours != null ? openingHours.getPeriods() : null;
        out.writeInt(openingHours == null ? -2 : periods == null ? -1 : periods.size());
        if (openingHours == null) return;
        if (periods != null) {
            for (Period period : periods) {
                writeTime(out, period.getOpen());
                writeTime(out, period.getClose());
            }
        }
        out.writeStringList(openingHours.getWeekdayText());
    }

    private static void writeTime(Parcel out, TimeOfWeek time) {
        out.writeInt(time == null ? -1 : time.getDay() == null ? -2 : time.getDay().ordinal());
        if (time == null) return;
        out.writeInt(time.getTime() == null ? -1 : time.getTime().getHours());
        out.writeInt(time.getTime() == null ? -1 : time.getTime().getMinutes());
    }

    private static TimeOfWeek readTime(Parcel in) {
        int day = in.readInt();
        if (day == -1) return null;
        int hours = in.readInt();
        int minutes = in.readInt();
        return TimeOfWeek.newInstance(day == -2 ? null : DayOfWeek.values()[day],
                hours == -1 ? null : LocalTime.newInstance(hours, minutes));
    }

    public static final Creator<Place> CREATOR = new Creator<Place>() {
        @Override
        public Place createFromParcel(Parcel in) {
            String id = in.readString();
            String name = in.readString();
            String address = in.readString();
            LatLng latLng = in.readInt() == 1 ? new LatLng(in.readDouble(), in.readDouble()) : null;
            String phoneNumber = in.readString();
            Uri websiteUri = in.readParcelable(Uri.class.getClassLoader());
            Double rating = (Double) in.readValue(Double.class.getClassLoader());
            int periodCount = in.readInt();
            OpeningHours openingHours = null;
            if (periodCount != -2) {
                List<Period> periods = periodCount == -1 ? null : new ArrayList<>();
                for (int i = 0; i < periodCount; i++) {
                    periods.add(new Period(readTime(in), readTime(in)));
                }
                openingHours = new OpeningHours(periods, in.createStringArrayList());
            }
            return new Place(id, name, address, latLng, phoneNumber, websiteUri, openingHours, rating);
        }

        @Override
        public Place[] newArray(int size) {
            return new Place[size];
        }
    };
}
