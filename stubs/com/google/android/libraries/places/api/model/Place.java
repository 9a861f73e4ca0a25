// Stand-in for the Places SDK: a place's details as the stub API server gives them; the real service is not rebuilt.
package com.google.android.libraries.places.api.model;

import android.net.Uri;

import com.google.android.gms.maps.model.LatLng;

public final class Place {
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
}
