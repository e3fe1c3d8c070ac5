// Stand-in for android.arch.lifecycle:viewmodel, which no registry here serves: the one member
// that support-fragment's FragmentActivity implements.
package android.arch.lifecycle;

public interface ViewModelStoreOwner {
    ViewModelStore getViewModelStore();
}
