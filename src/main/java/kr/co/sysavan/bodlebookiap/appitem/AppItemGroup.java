/*
 * Plain data holder: a group image plus sections, each carrying an order value and its app items.
 */
package kr.co.sysavan.bodlebookiap.appitem;

import java.util.ArrayList;

import kr.co.sysavan.bodlebookiap.ApiModels;

public class AppItemGroup {

    public static class Section {
        public Integer order;
        public ArrayList<AppItem> items = new ArrayList<>();
    }

    public ApiModels.WebData image;
    public ArrayList<Section> sections = new ArrayList<>();

}
