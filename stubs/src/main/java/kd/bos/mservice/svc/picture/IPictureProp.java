// Stand-in for the platform: marks the property of a picture field.
package kd.bos.mservice.svc.picture;

public interface IPictureProp {
}
