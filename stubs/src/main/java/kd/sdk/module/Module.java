// Stand-in for the platform SDK: the marker of an SDK module class.
package kd.sdk.module;

public interface Module {
}
