// Stand-in for the GearVR framework: the marker of event listener interfaces.
package org.gearvrf;

public interface IEvents {
}
