package androidx.databinding;

/**
 * Stands in for the class the data-binding compiler generates for the app (no such compiler runs
 * in this build): DataBindingUtil's mapper, which hands layouts to the app's own
 * kr.co.sysavan.bodlebookiap.DataBinderMapperImpl (found by name when first needed).
 */
public class DataBinderMapperImpl extends MergedDataBinderMapper {
    DataBinderMapperImpl() {
        addMapper("kr.co.sysavan.bodlebookiap");
    }
}
