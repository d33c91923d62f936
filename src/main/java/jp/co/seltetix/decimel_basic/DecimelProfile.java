/*
 * Fixes the profile's layout at construction. It has two services: one with sixteen
 * characteristics, each tied to its own ID_Characteristic, and one with two. CustomProfile's
 * lookups then search these services in this order.
 */
package jp.co.seltetix.decimel_basic;

class DecimelProfile extends CustomProfile {
    /**
     * Each UUID in the first service is an eight-hex-digit prefix plus this suffix. For example,
     * "0498FF01" gives "0498FF01-E377-40CC-BEE6-5D46F5743DFD", which Characteristic stores
     * lowercased.
     */
    private static final String UUIDSuffix="-E377-40CC-BEE6-5D46F5743DFD";


    DecimelProfile(){
        // The first service's characteristics run from prefix 0498FF01 to 0498FF10 in steps of
        // one, each paired with a different ID. Changing a prefix changes the UUID that the string
        // lookup must be given. The second service uses complete lowercase UUIDs.
        super(
                new Service[]{
                        new Service("0498FF00"+UUIDSuffix,ID_Service.DECIMEL,
                                new Characteristic[]{
                                        new Characteristic("0498FF01"+UUIDSuffix, ID_Characteristic.BaseOperationMode),
                                        new Characteristic("0498FF02"+UUIDSuffix,ID_Characteristic.BaseSerialNumber),
                                        new Characteristic("0498FF03"+UUIDSuffix,ID_Characteristic.BaseFirmwareRevision),
                                        new Characteristic("0498FF04"+UUIDSuffix,ID_Characteristic.AuthChallenge),
                                        new Characteristic("0498FF05"+UUIDSuffix,ID_Characteristic.AuthPublicKeyField),
                                        new Characteristic("0498FF06"+UUIDSuffix,ID_Characteristic.AuthSignField),
                                        new Characteristic("0498FF07"+UUIDSuffix,ID_Characteristic.AuthElectricKeyNumber),
                                        new Characteristic("0498FF08"+UUIDSuffix,ID_Characteristic.AuthElectricKeyActivate),
                                        new Characteristic("0498FF09"+UUIDSuffix,ID_Characteristic.AuthElectricKeyExpire),
                                        new Characteristic("0498FF0A"+UUIDSuffix,ID_Characteristic.AuthControl),
                                        new Characteristic("0498FF0B"+UUIDSuffix,ID_Characteristic.InfoPowerLevel),
                                        new Characteristic("0498FF0C"+UUIDSuffix,ID_Characteristic.InfoBatteryLevel),
                                        new Characteristic("0498FF0D"+UUIDSuffix,ID_Characteristic.InfoTemperatureLevel),
                                        new Characteristic("0498FF0E"+UUIDSuffix,ID_Characteristic.Config),
                                        new Characteristic("0498FF0F"+UUIDSuffix,ID_Characteristic.ConfigRTC),
                                        new Characteristic("0498FF10"+UUIDSuffix,ID_Characteristic.Log)
                                }
                        ),
                        new Service("f000aa64-0451-4000-b000-000000000000",ID_Service.CC2650_IO,
                                new Characteristic[]{
                                        new Characteristic("f000aa66-0451-4000-b000-000000000000",ID_Characteristic.CC2650_IO_Config),
                                        new Characteristic("f000aa65-0451-4000-b000-000000000000",ID_Characteristic.CC2650_IO_Data)
                                }
                        )
                }
        );
    }
}
