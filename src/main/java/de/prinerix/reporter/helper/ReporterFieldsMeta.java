/*
 * Extends XDocReport field metadata so an image field resolves either by exact name or, failing
 * that, by the part from its first dot matching inside any registered image field name; a suffix
 * match registers the full name, so later lookups succeed exactly.
 */
package de.prinerix.reporter.helper;

import fr.opensagres.xdocreport.core.utils.StringUtils;
import fr.opensagres.xdocreport.template.formatter.FieldMetadata;
import fr.opensagres.xdocreport.template.formatter.FieldsMetadata;

public class ReporterFieldsMeta extends FieldsMetadata {

    public ReporterFieldsMeta(String templateEngineKind) {
        super(templateEngineKind);

    }

    @Override
    public String getImageFieldName(String fieldName)
    {
        if (StringUtils.isEmpty(fieldName))
            return null;

        FieldMetadata metadata = getFieldAsImage(fieldName);
        if (metadata != null)
            return metadata.getFieldName();
        else {
            for(FieldMetadata field : fieldsAsImage.values()) {
                // For "item.logo" this is ".logo", which a registered "order.logo" contains.
                String shortField = fieldName.contains(".")?fieldName.substring(fieldName.indexOf("."),fieldName.length()) : fieldName;

                if (field.getFieldName().contains(shortField)) {
                    addFieldAsImage(fieldName);
                    return fieldName;
                }
            }
        }

        return null;

    }
}
