// Stand-in for the Kingdee Cosmic platform: a compare type offered by a filter column (id, name).
package kd.bos.entity.filter;

public class CompareTypeDto {

    private String id;
    private String name;

    public CompareTypeDto() {
    }

    public CompareTypeDto(String id, String name) {
        this.id = id;
        this.name = name;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return id;
    }
}
