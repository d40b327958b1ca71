/*
 * Record of one HTTP exchange for network monitoring: identifiers, device and connection details,
 * response type, time, size, status, URL and HTTP version, plus optional debug captures of request
 * and response. Gson writes it under snake_case keys, and it also implements Parcelable with a
 * hand-written field order that writeToParcel and the Parcel constructor share. Nullable boxed
 * fields travel behind a presence byte, and the tri-state debug flag uses its own byte code.
 * sequenceNumber is transient, so it crosses a Parcel but is left out of the JSON.
 */
package com.renlenex.analytics.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import java.util.UUID;

public class NetRequest implements Parcelable {

    @SerializedName("ray_id")
    private String rayId;

    @SerializedName("device_id")
    private String deviceId;

    @SerializedName("country_code")
    private String countryCode;

    @SerializedName("radio_type")
    private String radioType;

    @SerializedName("operator")
    private String operator;

    @SerializedName("version")
    private String version;

    /**
     * Defaults to "android" for every instance, including the no-arg one; the Parcel constructor
     * overwrites it with the value that was written.
     */
    @SerializedName("platform")
    private String platform = "android";

    @SerializedName("response_type")
    private String responseType;

    @SerializedName("response_time")
    private Long responseTime;

    @SerializedName("response_size")
    private Long responseSize;

    @SerializedName("response_status")
    private Integer responseStatus;

    @SerializedName("dns_time")
    private Long dnsTime;

    @SerializedName("url")
    private String url;

    @SerializedName("http_version")
    private Float httpVersion;

    @SerializedName("app")
    private String app;

    /**
     * Starts as false; being boxed it can still be set to null, which the Parcel format keeps as a
     * separate state.
     */
    @SerializedName("debug")
    private Boolean debug = false;

    /**
     * Both debug captures stay null unless a caller sets them.
     */
    @SerializedName("request")
    private NetRequestDebug request;

    @SerializedName("response")
    private NetRequestDebug response;

    private transient int sequenceNumber;

    /**
     * Leaves every field null except platform and debug; Gson uses a no-arg constructor when one
     * exists.
     */
    public NetRequest() {
    }

    /**
     * Used for a failed call: only the Ray-Id, elapsed time and URL are set, so status, size, type
     * and HTTP version stay null. A null rayId is replaced with a fresh random UUID, so rayId is
     * never null after either constructor.
     */
    public NetRequest(UUID rayId, long responseTime, String url) {
        if (rayId != null) {
            this.rayId = rayId.toString();
        } else {
            this.rayId = UUID.randomUUID().toString();
        }

        this.responseTime = responseTime;
        this.url = url;
    }

    /**
     * Full form for a completed response; responseStatus is boxed from the int argument, and the
     * same random-id rule applies to a null rayId.
     */
    public NetRequest(UUID rayId, String responseType, long responseTime, Long responseSize,
                      int responseStatus, String url, Float httpVersion) {
        if (rayId != null) {
            this.rayId = rayId.toString();
        } else {
            this.rayId = UUID.randomUUID().toString();
        }

        this.responseType = responseType;
        this.responseTime = responseTime;
        this.responseSize = responseSize;
        this.responseStatus = responseStatus;
        this.url = url;
        this.httpVersion = httpVersion;
    }

    public int getSequenceNumber() {
        return sequenceNumber;
    }

    public void setSequenceNumber(int sequenceNumber) {
        this.sequenceNumber = sequenceNumber;
    }

    public String getRayId() {
        return rayId;
    }

    public void setRayId(String rayId) {
        this.rayId = rayId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public String getCountryCode() {
        return countryCode;
    }

    public void setCountryCode(String countryCode) {
        this.countryCode = countryCode;
    }

    public String getRadioType() {
        return radioType;
    }

    public void setRadioType(String radioType) {
        this.radioType = radioType;
    }

    public String getOperator() {
        return operator;
    }

    public void setOperator(String operator) {
        this.operator = operator;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getResponseType() {
        return responseType;
    }

    public void setResponseType(String responseType) {
        this.responseType = responseType;
    }

    public Long getResponseTime() {
        return responseTime;
    }

    public void setResponseTime(Long responseTime) {
        this.responseTime = responseTime;
    }

    public Long getResponseSize() {
        return responseSize;
    }

    public void setResponseSize(Long responseSize) {
        this.responseSize = responseSize;
    }

    public Integer getResponseStatus() {
        return responseStatus;
    }

    public void setResponseStatus(Integer responseStatus) {
        this.responseStatus = responseStatus;
    }

    public Long getDnsTime() {
        return dnsTime;
    }

    public void setDnsTime(Long dnsTime) {
        this.dnsTime = dnsTime;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public Float getHttpVersion() {
        return httpVersion;
    }

    public void setHttpVersion(Float httpVersion) {
        this.httpVersion = httpVersion;
    }

    public void setApp(String app) {
        this.app = app;
    }

    public Boolean getDebug() {
        return debug;
    }

    public void setDebug(Boolean debug) {
        this.debug = debug;
    }

    public NetRequestDebug getRequest() {
        return request;
    }

    public void setRequest(NetRequestDebug request) {
        this.request = request;
    }

    public NetRequestDebug getResponse() {
        return response;
    }

    public void setResponse(NetRequestDebug response) {
        this.response = response;
    }

    /* Parcelable interface implementation */

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Write order must match the Parcel constructor's read order exactly; a field added,
        // removed or moved on one side without the other leaves every later field read misaligned.
        dest.writeInt(sequenceNumber);
        dest.writeString(rayId);
        dest.writeString(deviceId);
        dest.writeString(countryCode);
        dest.writeString(radioType);
        dest.writeString(operator);
        dest.writeString(version);
        dest.writeString(platform);
        dest.writeString(responseType);

        // Presence byte scheme: null writes a single 0, a value writes 1 followed by the value, so
        // responseTime 1500 becomes byte 1 then long 1500.
        if (responseTime == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeLong(responseTime);
        }

        if (responseSize == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeLong(responseSize);
        }

        if (responseStatus == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeInt(responseStatus);
        }

        if (dnsTime == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeLong(dnsTime);
        }

        dest.writeString(url);

        if (httpVersion == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeFloat(httpVersion);
        }

        dest.writeString(app);

        // Three states in one byte: 2 for null, 1 for true, 0 for false.
        if (debug == null) {
            dest.writeByte((byte) 2);
        } else {
            dest.writeByte((byte) (debug ? 1 : 0));
        }

        // writeValue records the value's type along with it, so each capture may be null or a
        // NetRequestDebug.
        dest.writeValue(request);
        dest.writeValue(response);
    }

    public static final Creator<NetRequest> CREATOR = new Creator<NetRequest>() {
        public NetRequest createFromParcel(Parcel in) {
            return new NetRequest(in);
        }

        public NetRequest[] newArray(int size) {
            return new NetRequest[size];
        }
    };

    protected NetRequest(Parcel in) {
        sequenceNumber = in.readInt();
        rayId = in.readString();
        deviceId = in.readString();
        countryCode = in.readString();
        radioType = in.readString();
        operator = in.readString();
        version = in.readString();
        platform = in.readString();
        responseType = in.readString();

        // Any nonzero marker counts as present, matching the 0 and 1 written above.
        if (in.readByte() == 0) {
            responseTime = null;
        } else {
            responseTime = in.readLong();
        }

        if (in.readByte() == 0) {
            responseSize = null;
        } else {
            responseSize = in.readLong();
        }

        if (in.readByte() == 0) {
            responseStatus = null;
        } else {
            responseStatus = in.readInt();
        }

        if (in.readByte() == 0) {
            dnsTime = null;
        } else {
            dnsTime = in.readLong();
        }

        url = in.readString();

        if (in.readByte() == 0) {
            httpVersion = null;
        } else {
            httpVersion = in.readFloat();
        }

        app = in.readString();

        byte debugVal = in.readByte();
        // 2 restores null and any other nonzero byte restores true, so 0, 1 and 2 round-trip to
        // false, true and null.
        debug = debugVal == 2 ? null : debugVal != 0;

        // Passing NetRequestDebug's class loader lets readValue find its CREATOR to rebuild each
        // capture.
        request = (NetRequestDebug) in.readValue(NetRequestDebug.class.getClassLoader());
        response = (NetRequestDebug) in.readValue(NetRequestDebug.class.getClassLoader());
    }
}
