/*
 * Holds eight address fields copied by key from a response and builds a one-line street string for
 * display.
 */
package px.app.fennera;

import app.fennera.support.ResponseData;
import app.fennera.support.StringUtils;

public final class Address {
    private String houseName = null;
    private String houseNumber = null;
    private String road = null;
    private String locality = null;
    private String postTown = null;
    private String postCode = null;
    private String community = null;
    private String neighbourhood = null;

    /**
     * Each field takes whatever the response returns for its key, with no checks, so any getter
     * can return what the response held, including nothing.
     */
    public Address(ResponseData data) {
        locality = data.getString("Locality");
        postTown = data.getString("PostTown");
        postCode = data.getString("PostCode");
        houseName = data.getString("HouseName");
        houseNumber = data.getString("HouseNumber");
        road = data.getString("Road");
        community = data.getString("Community");
        neighbourhood = data.getString("Neighbourhood");
    }


    public String getCommunity() {
        return community;
    }

    public String getHouseName() {
        return houseName;
    }

    public String getHouseNumber() {
        return houseNumber;
    }

    public String getLocality() {
        return locality;
    }

    public String getNeighbourhood() {
        return neighbourhood;
    }

    public String getPostCode() {
        return postCode;
    }

    public String getPostTown() {
        return postTown;
    }

    public  String getRoad() {
        return road;    
    }

    /**
     * Uses the house name if it has text, otherwise the house number, then always adds a space and
     * the road. For example, an empty name, number 12 and road High Street give "12 High Street".
     * With neither name nor number, the result starts with the space.
     */
    public String getDisplayStreet() {
        StringBuilder stringBuilder = new StringBuilder();
        if (!StringUtils.isNullOrEmpty(houseName)) {
            stringBuilder.append(houseName);
        } else if (!StringUtils.isNullOrEmpty(houseNumber)) {
            stringBuilder.append(houseNumber);
        }
        stringBuilder.append(" ").append(road);
        return stringBuilder.toString();
    }

}
