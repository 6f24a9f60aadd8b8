// Stand-in for the platform: a read of the tenant's custom parameters.
package kd.bos.entity.param;

public class CustomParam {
}
