/*
 * Looks up characteristics within a fixed set of services, either by service and characteristic
 * UUID strings or by ID_Characteristic. Both lookups return the first match in array order, or
 * null. They need the array from the second constructor, since the no-argument one leaves services
 * null.
 */
package jp.co.seltetix.decimel_basic;

class CustomProfile {
    private Service[] services;
    private static final String TAG="CustomProfile";

    CustomProfile(){
    }

    CustomProfile(Service[] services) {
        this.services=services;
    }

    /**
     * Lowercases both arguments and compares them with the stored UUIDs. The characteristic is
     * searched for only under services whose uuid matches.
     */
    Characteristic getCharacteristic(String uuidService,String uuidCharacteristic){
        String service_uuid=uuidService.toLowerCase();
        String characteristic_uuid=uuidCharacteristic.toLowerCase();
        int serviceCount=services.length;
        for(int i=0;i<serviceCount;i++){
            if(services[i].uuid.equals(service_uuid)) {
                int characteristicCount=services[i].characteristics.length;
                for(int j=0;j<characteristicCount;j++){
                    if(services[i].characteristics[j].getUUID().equals(characteristic_uuid)){
                        return services[i].characteristics[j];
                    }
                }
            }
        }
        return null;
    }

    /**
     * Searches every service and compares IDs by identity, returning the first characteristic that
     * carries the given ID.
     */
    Characteristic getCharacteristic(ID_Characteristic characteristicID){
        int serviceCount=services.length;
        for(int i=0;i<serviceCount;i++){
            int characteristicCount=services[i].characteristics.length;
            for(int j=0;j<characteristicCount;j++){
                if(services[i].characteristics[j].getID()==characteristicID){
                    return services[i].characteristics[j];
                }
            }
        }
        return null;
    }
}
