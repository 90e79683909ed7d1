/**
 * Holds five host-description strings as properties, with Groovy generating their accessors.
 */
class HardwareInfo {

    // fields
    String kernelVersion
    String memory
    String cpuMode
    String platform
    String selinux

    @Override
    String toString() {
        return "HardwareInfo : $id"

    }

}
