/*
 * Plain data holder whose public fields carry a login UI type, membership integers and a title.
 */
package kr.co.callalin.toy.api.result.model;

import java.util.List;

import kr.co.callalin.mdev.reflect.NXClassInfo;

public class NXToyServiceInfo extends NXClassInfo {

    public int loginUIType;

    /**
     * No list is assigned here, so this stays null until set.
     */
    public List<Integer> useMemberships;

    public String title;

    public int nxkATL;

}
