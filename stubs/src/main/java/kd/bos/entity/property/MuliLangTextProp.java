// Stand-in for the Kingdee Cosmic platform: a multi-language text field; the store keeps one language.
package kd.bos.entity.property;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;

public class MuliLangTextProp extends FieldProp {

    public MuliLangTextProp(String name) {
        super(name, ILocaleString.class);
    }

    @Override
    public Object convert(Object value) {
        if (value == null || value instanceof ILocaleString) {
            return value;
        }
        return new LocaleString(new TextProp(getName()).convert(value).toString());
    }

    @Override
    public Object toDbValue(Object value) {
        return value == null ? null : ((ILocaleString) value).getLocaleValue();
    }
}
