// Stand-in for androidx's ViewBinding, which only Google's own repository serves.
package androidx.viewbinding;

/**
 * Unlike androidx's ViewBinding, declares no getRoot().
 */
public interface ViewBinding {
}
