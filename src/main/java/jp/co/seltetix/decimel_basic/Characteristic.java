/*
 * Holds one characteristic's UUID, lowercased on construction so string lookups ignore case, its
 * ID_Characteristic, and a parent Service that stays null until setService is called.
 */
package jp.co.seltetix.decimel_basic;

class Characteristic {
    private String uuid;
    private ID_Characteristic id;
    private Service parent;

    Characteristic(String uuid, ID_Characteristic id) {
        this.uuid = uuid.toLowerCase();
        this.id=id;
    }

    public Service getService() {
        return parent;
    }

    public void setService(Service service) {
        parent = service;
    }

    public String getUUID() {
        return uuid;
    }
    public ID_Characteristic getID(){ return id;}
}
