/*
 * Holds one geolocation result: country, country code, region, city and a coordinate. Each part is
 * exposed as a GEO_IP_COMPONENT for validation. The constructor drops blank or null text and
 * passes country, region and city through StringUtil.toLowerCase, while the country code keeps its
 * case. getParsedComponentValue wraps a field in a ParsedObject the first time it is asked for and
 * caches it, so a value stored earlier through setParsedComponentValue takes the field's place.
 * getData writes the parts into a format made by the supplied factory, and equals and hashCode
 * both use all five fields.
 */
package com.zoho.waf.core.type;

import com.zoho.waf.core.type.def.GPSCoordinateDefinition;
import com.zoho.waf.core.type.def.GeoIPDefinition;
import com.zoho.waf.core.type.def.TypeDefinition;
import com.zoho.waf.core.validator.ParsedObject;
import com.zoho.waf.util.HashCodeUtil;
import com.zoho.waf.util.StringUtil;
import com.zoho.waf.util.format.DataFormat;
import com.zoho.waf.util.format.FormatFactory;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

public class GeoIP implements GeoIPDefinition {


    /**
     * Cache of wrapped component values. It stays null until a GEO_IP_COMPONENT is first stored or
     * read, and both paths create it.
     */
    private Map<Component, ParsedObject> parsedComponents;
    private String country;
    private String countryCode;
    private String region;
    private String city;
    private GPSCoordinate coordinate;

    public GeoIP(String country, String countryCode, String region, String city, double lat, double lon) {

        // Blank input leaves the field null rather than holding whitespace. Because text is
        // converted with toLowerCase, inputs that differ only in case can end up as equal objects.
        if (country != null && !StringUtil.isBlank(country)) {
            this.country = StringUtil.toLowerCase(country);
        }
        if (region != null && !StringUtil.isBlank(region)) {
            this.region = StringUtil.toLowerCase(region);
        }
        if (city != null && !StringUtil.isBlank(city)) {
            this.city = StringUtil.toLowerCase(city);
        }
        // The code is stored without case conversion, so "IN" and "in" stay distinct under equals.
        if (countryCode != null && !StringUtil.isBlank(countryCode)) {
            this.countryCode = countryCode;
        }

        // The coordinate is built even for 0.0 and 0.0, so getCoordinate never returns null for
        // objects made here and toString and getData can call it directly.
        this.coordinate = new GPSCoordinate(lat, lon);
    }

    @Override
    public Object getValue() {
        return this;
    }

    @Override
    public void setParsedComponentValue(Component component, ParsedObject componentValue) {

        // Components of any other kind are ignored without error, which keeps foreign keys out of
        // the cache.
        if (component instanceof GEO_IP_COMPONENT) {
            if (parsedComponents == null) {
                parsedComponents = new HashMap<>();
            }
            parsedComponents.put(component, componentValue);
        }
    }

    @Override
    public ParsedObject getParsedComponentValue(Component component) {

        if (component instanceof GEO_IP_COMPONENT) {
            GEO_IP_COMPONENT locComponent = (GEO_IP_COMPONENT) component;
            // A cached wrapper wins over the raw field, including one a caller stored before the
            // first read.
            ParsedObject parsedObject = parsedComponents == null ? null : parsedComponents.get(locComponent);
            if (parsedObject == null) {
                Object object = null;
                switch (locComponent) {
                    case COUNTRY:
                        object = country;
                        break;
                    case REGION:
                        object = region;
                        break;
                    case CITY:
                        object = city;
                        break;
                    case COORDINATE:
                        object = coordinate;
                        break;
                    case COUNTRY_CODE:
                        object = countryCode;
                        break;
                    default:
                        break;
                }
                // A wrapper is made and cached even when the field is null. For example, a missing
                // city yields a ParsedObject around null, not null, and later reads reuse that
                // same wrapper.
                parsedObject = new ParsedObject(object);
                setParsedComponentValue(locComponent, parsedObject);
            }
            return parsedObject;
        }
        return null;
    }

    @Override
    public Object getValidatedComponentValue(Component component) {
        // Reads the raw fields directly and never consults the parsed-component cache.
        if (component instanceof GEO_IP_COMPONENT) {
            GEO_IP_COMPONENT locComponent = (GEO_IP_COMPONENT) component;
            switch (locComponent) {
                case COUNTRY:
                    return country;
                case REGION:
                    return region;
                case CITY:
                    return city;
                case COORDINATE:
                    return coordinate;
                case COUNTRY_CODE:
                    return countryCode;
                default:
                    break;
            }
        }
        return null;
    }

    @Override
    public String getCountry() {
        return country;
    }

    @Override
    public String getRegion() {
        return region;
    }

    @Override
    public String getCity() {
        return city;
    }

    @Override
    public GPSCoordinate getCoordinate() {
        return coordinate;
    }

    public String getCountryCode() {
        return countryCode;
    }

    @Override
    public String toString() {
        // Slots are joined with ':' in the order country, code, region, city, followed by the
        // coordinate text. A null field leaves its slot empty; for example, only country "india"
        // and code "IN" give "india:IN:::" and then the coordinate.
        StringBuilder geoIpStrBuilder = new StringBuilder();
        if(country != null) {
            geoIpStrBuilder.append(country + ":");
        }else {
            geoIpStrBuilder.append(":");
        }
        if(countryCode != null) {
            geoIpStrBuilder.append(countryCode + ":");
        }else {
            geoIpStrBuilder.append(":");
        }
        if(region != null) {
            geoIpStrBuilder.append(region + ":");
        }else {
            geoIpStrBuilder.append(":");
        }
        if(city != null) {
            geoIpStrBuilder.append(city + ":");
        }else {
            geoIpStrBuilder.append(":");
        }
        geoIpStrBuilder.append(getCoordinate().toString());
        return geoIpStrBuilder.toString();
    }

    @Override
    public int hashCode() {
        // Uses the same five fields as equals, so equal objects hash alike. The coordinate
        // contributes through its own hashCode.
        return HashCodeUtil.hash(country, countryCode, city, region, coordinate.hashCode());
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        // Exact class comparison, so an instance of a subclass never equals a plain GeoIP.
        if (getClass() != obj.getClass()) {
            return false;
        }
        GeoIP reference = (GeoIP) obj;
        return Objects.equals(this.city, reference.city) &&
                Objects.equals(this.countryCode, reference.countryCode) &&
                Objects.equals(this.country, reference.country) &&
                Objects.equals(this.coordinate, reference.coordinate) &&
                Objects.equals(this.region, reference.region);
    }

    @Override
    public DataFormat getData(FormatFactory formatter) {
        // The instance is named after the GEO_IP type name, and the TYPE key repeats that name
        // inside the data.
        DataFormat dataFormat = formatter.newInstance(TypeDefinition.TYPE.GEO_IP.getName());
        dataFormat.put("TYPE", TypeDefinition.TYPE.GEO_IP.getName());
        dataFormat.put(GeoIPDefinition.GEO_IP_COMPONENT.COUNTRY.getName(), getCountry());
        dataFormat.put(GeoIPDefinition.GEO_IP_COMPONENT.REGION.getName(), getRegion());
        dataFormat.put(GeoIPDefinition.GEO_IP_COMPONENT.CITY.getName(), getCity());
        // A latitude or longitude of exactly 0.0 is left out, so a point on the equator exports
        // only its longitude. The country code is not written at all.
        if (getCoordinate().getLatitude() != 0.0)
            dataFormat.put(GPSCoordinateDefinition.GPS_COORDINATE_COMPONENT.LATITUDE.getName(), String.valueOf(getCoordinate().getLatitude()));
        if (getCoordinate().getLongitude() != 0.0)
            dataFormat.put(GPSCoordinateDefinition.GPS_COORDINATE_COMPONENT.LONGITUDE.getName(), String.valueOf(getCoordinate().getLongitude()));

        return dataFormat;
    }
}
