package com.galrodor.resortnavigator.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.firebase.database.IgnoreExtraProperties;

import java.util.ArrayList;
import java.util.List;

/**
 * A tile of a grid menu (main-menu, staff-menu or a sub-menu). The type names the screen it
 * opens (e.g. "store-detail"); dbContext is the database child that screen lists (the id is used
 * when it is missing) and uniqueId names the single node or ad the screen uses. The tile is drawn
 * from icon (a drawable name in the community's icon set) or iconData (an SVG). auth lists the
 * authorisation flags or user groups that may see it (empty: everyone); requiresLogin sends
 * anonymous users to sign in first. tabs are the titles and contexts of the screen's tabs.
 */
@IgnoreExtraProperties
public class GridMenuItem implements Parcelable {
    private String id;
    private String name;
    private String type;
    private String dbContext;
    private String uniqueId;
    private String icon;
    private IconData iconData;
    /**
     * Defaults to an empty list, so a node without auth is shown to everyone and getAuth does not
     * return null. A list set to null is still null after parcelling, because writeStringList and
     * createStringArrayList carry null.
     */
    private List<String> auth = new ArrayList<>();
    /**
     * The value is boxed, so writeValue and readValue keep a null through the parcel, which
     * writeInt could not do.
     */
    private Boolean requiresLogin = false;
    /**
     * Has no default and may be null. writeTypedList and createTypedArrayList keep a null as null.
     */
    private List<Tab> tabs;

    /**
     * Firebase needs this public no-argument constructor to map a menu node.
     */
    public GridMenuItem() {
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getDbContext() {
        return dbContext;
    }

    public void setDbContext(String dbContext) {
        this.dbContext = dbContext;
    }

    public String getUniqueId() {
        return uniqueId;
    }

    public void setUniqueId(String uniqueId) {
        this.uniqueId = uniqueId;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public IconData getIconData() {
        return iconData;
    }

    public void setIconData(IconData iconData) {
        this.iconData = iconData;
    }

    public List<String> getAuth() {
        return auth;
    }

    public void setAuth(List<String> auth) {
        this.auth = auth;
    }

    public Boolean getRequiresLogin() {
        return requiresLogin;
    }

    public void setRequiresLogin(Boolean requiresLogin) {
        this.requiresLogin = requiresLogin;
    }

    public List<Tab> getTabs() {
        return tabs;
    }

    public void setTabs(List<Tab> tabs) {
        this.tabs = tabs;
    }

    //region Parcelable
    public static final Creator<GridMenuItem> CREATOR = new Creator<GridMenuItem>() {
        @Override
        public GridMenuItem createFromParcel(Parcel source) {
            // Reads fields in the same order writeToParcel writes them.
            GridMenuItem item = new GridMenuItem();
            item.id = source.readString();
            item.name = source.readString();
            item.type = source.readString();
            item.dbContext = source.readString();
            item.uniqueId = source.readString();
            item.icon = source.readString();
            // Loads IconData with its own class loader. It matches writeParcelable with flags 0,
            // and a null iconData reads back as null.
            item.iconData = source.readParcelable(IconData.class.getClassLoader());
            item.auth = source.createStringArrayList();
            item.requiresLogin = (Boolean) source.readValue(Boolean.class.getClassLoader());
            item.tabs = source.createTypedArrayList(Tab.CREATOR);
            return item;
        }

        @Override
        public GridMenuItem[] newArray(int size) {
            return new GridMenuItem[size];
        }
    };

    @Override
    public int describeContents() {
        // Returns 0 because no file descriptors are written.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order is the read order in CREATOR. A new field has to go at the same position
        // in both methods, or every later field is read into the wrong member.
        dest.writeString(id);
        dest.writeString(name);
        dest.writeString(type);
        dest.writeString(dbContext);
        dest.writeString(uniqueId);
        dest.writeString(icon);
        dest.writeParcelable(iconData, 0);
        dest.writeStringList(auth);
        dest.writeValue(requiresLogin);
        dest.writeTypedList(tabs);
    }
    //endregion
}
