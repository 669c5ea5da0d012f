package androidx.databinding;

/**
 * Stands in for the interface the data-binding compiler generates for the app (no such compiler
 * runs in this build). The app's binding adapters are all static, so it has no members.
 */
public interface DataBindingComponent {
}
