// Stand-in for android.arch.lifecycle:viewmodel, which no registry here serves: FragmentActivity
// creates one and clears it when it is destroyed. This app keeps no view models in it.
package android.arch.lifecycle;

public class ViewModelStore {
    /**
     * Does nothing, unlike the library, which clears each stored ViewModel.
     */
    public final void clear() {
    }
}
