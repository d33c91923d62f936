/*
 * Groups characteristics under a lowercased UUID string and an ID_Service value; the constructor
 * passes this service to every characteristic through setService.
 */
package jp.co.seltetix.decimel_basic;

class Service {
    String uuid;
    private ID_Service id;
    Characteristic[] characteristics;

    Service(String uuid, ID_Service id, Characteristic[] characteristics) {
        // The UUID is stored in lowercase, whatever case the caller passes.
        this.uuid = uuid.toLowerCase();
        this.id = id;
        this.characteristics = characteristics;
        for (int i = 0, l = this.characteristics.length; i < l; i++) {
            this.characteristics[i].setService(this);
        }
    }
    public String getUUID() {
        return uuid;
    }
    public ID_Service getID() {
        return id;
    }
}
