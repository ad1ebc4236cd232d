/*
 * Extends ClientDownloadItem with four strings (model, software, hardware and baseband version)
 * that parseOTAPackInfos fills from each item of a check reply. Parcelling writes the inherited
 * fields first and then model, softver, hdver and basebandver, and CREATOR reads them back in
 * exactly that order. Any new field must go in the same position in both writeToParcel and
 * createFromParcel.
 */
package com.jalrarel.app.fota.util;

import android.os.Parcel;
import android.os.Parcelable;

public class OtaUpdateItem extends ClientDownloadItem {
    private String model;
    private String softver;
    private String hdver;
    private String basebandver;
    
    public void setModel(String _model) {
        model = _model;
    }
    
    public String getModel() {
        return model;
    }
    
    public void setSoftver(String _softver) {
        softver = _softver;
    }
    
    public String getSoftver() {
        return softver;
    }
    
    public void setHdver(String _hdver) {
        hdver = _hdver;
    }
    
    public String getHdver() {
        return hdver;
    }
    
    public void setBasebandver(String _basebandver) {
        basebandver = _basebandver;
    }
    
    public String getBasebandver() {
        return basebandver;
    }
    
    @Override
    public int describeContents() {
        return 0;
    }
    
    @Override
    public void writeToParcel(Parcel out, int flags) {
        super.writeToParcel(out, flags);
        out.writeString(model);
        out.writeString(softver);
        out.writeString(hdver);
        out.writeString(basebandver);
    }    
    
    public static final Parcelable.Creator<OtaUpdateItem> CREATOR =
        new Parcelable.Creator<OtaUpdateItem>() {

        @Override
        public OtaUpdateItem createFromParcel(Parcel in) {
            // The inherited readFromParcel runs before the four reads, which mirrors
            // super.writeToParcel running first on write; without this order, each string would be
            // read from the wrong position.
            OtaUpdateItem otaUpdateItem = new OtaUpdateItem();
            otaUpdateItem.readFromParcel(in);
            otaUpdateItem.model = in.readString();
            otaUpdateItem.softver = in.readString();
            otaUpdateItem.hdver = in.readString();
            otaUpdateItem.basebandver = in.readString();
            return otaUpdateItem;
        }

        @Override
        public OtaUpdateItem[] newArray(int size) {
            return new OtaUpdateItem[size];
        }         
    };
    
    @Override
    public String toString() {
        return "item:name="+getName()
                        +",url="+getUrl()
                        +",size="+getSize()
                        +",desc="+getDesc()
                        +",model="+getModel()
                        +",softver="+getSoftver()
                        +",hdver="+getHdver()
                        +",basebandver="+getBasebandver();
    }
}
