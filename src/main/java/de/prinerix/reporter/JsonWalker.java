/*
 * Walks a parsed JSON tree and registers template field metadata for it: which fields are images,
 * styled text or repeated rows. handleValue, handleJSONObject and handleJSONArray recurse into
 * each other. On the way down they build a dotted path from the keys and pass an isList flag that
 * turns true once an array has been entered. Image entries are replaced in the same JSON object by
 * providers from handleImage, so the tree must be walked before it goes into a template context.
 */
package de.prinerix.reporter;

import fr.opensagres.xdocreport.core.document.SyntaxKind;
import fr.opensagres.xdocreport.document.images.ByteArrayImageProvider;
import fr.opensagres.xdocreport.document.images.FileImageProvider;
import fr.opensagres.xdocreport.document.images.IImageProvider;
import fr.opensagres.xdocreport.document.json.JSONArray;
import fr.opensagres.xdocreport.document.json.JSONObject;
import fr.opensagres.xdocreport.template.formatter.FieldsMetadata;
import fr.opensagres.xdocreport.template.formatter.NullImageBehaviour;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.Base64;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

public class JsonWalker {

	/**
	 * Key suffixes, checked in this order; a matching key is classified and its value is not
	 * walked further.
	 */
	static String IMG  = "__img";
	static String HTML = "__styled";
	static String MD   = "__md";
	
    // Helper methods to handle JSON values
    static void handleValue(Object value, String parentKey, FieldsMetadata metadata, boolean isList) {
    	
        // A scalar registers something only inside an array. Example: for {"rows":[{"name":"a"}]}
        // the string arrives with path "rows.name" and isList true, so rows.name becomes a list
        // field; a top-level scalar registers nothing.
        if (value instanceof JSONObject) {
            handleJSONObject((JSONObject) value, parentKey, metadata, isList);
        } else if (value instanceof JSONArray) {
            handleJSONArray((JSONArray) value, parentKey, metadata);
        } else if (isList) {
            metadata.addFieldAsList(parentKey);
        }
    }

    static void handleJSONObject(JSONObject jsonObject, String parentKey, FieldsMetadata metadata, boolean isList) {
    	// Keys arrive as plain objects, hence the casts to String. The lambda cannot throw a
    	// checked exception, so IOException from image loading is wrapped in RuntimeException.
    	jsonObject.keys().forEachRemaining(key -> {
    		// Start image handling
            if (((String)key).endsWith(IMG)) { 
            
                try {
                    // At the root the key is the whole field name; deeper down it is appended with
                    // a dot, e.g. "customer" and "logo__img" give "customer.logo__img".
                    if (parentKey.isEmpty()){
                    	metadata.addFieldAsImage((String)key);
                        if (isList){
                        	metadata.addFieldAsList((String)key);
                        }
                    }else {
                    	metadata.addFieldAsImage(parentKey+"."+key);
                        if (isList){
                        	metadata.addFieldAsList(parentKey+"."+key);
                        }
                    } 

                    // The value must be a JSON object holding the image options; it is replaced by
                    // the provider, or by null when it names no source.
                    IImageProvider imageProvider = handleImage((JSONObject) jsonObject.get(key));
                    jsonObject.put(key, imageProvider);
                    
                } catch (IOException e) {
                    throw new RuntimeException(e);
                }
            }
            
            else if (((String)key).endsWith(HTML) ) {
           
            // Styled fields are only registered; their values stay in the tree unchanged.
            if (parentKey.isEmpty()){
                 metadata.addFieldAsTextStyling((String)key, SyntaxKind.Html);
                 if (isList){
                 	metadata.addFieldAsList((String)key);
                 }
             }else {
               metadata.addFieldAsTextStyling(parentKey+"."+key, SyntaxKind.Html);
               if (isList){
               	metadata.addFieldAsList(parentKey+"."+key);
               }
               
               
             } 
           
        }else if (((String)key).endsWith(MD)) { 
            if (parentKey.isEmpty()){
                metadata.addFieldAsTextStyling((String)key, SyntaxKind.MarkDown);
                if (isList){
                	metadata.addFieldAsList((String)key);
                }
            }else {
              metadata.addFieldAsTextStyling(parentKey +"." + key, SyntaxKind.MarkDown);
              if (isList){
              	metadata.addFieldAsList(parentKey+"."+key);
              }
              
              
            }    
            
        }    
          else {
        	Object value = jsonObject.get(key);
    	    if (parentKey.isEmpty()){
	            handleValue(value, ""+key, metadata, isList);
	        }else {
	            handleValue(value, parentKey + "." + key, metadata, isList);
	        }
            }
        });
    }

    static void handleJSONArray(JSONArray jsonArray, String parentKey, FieldsMetadata metadata) {
    	// Each element gets the array's own path and isList true, so list rows register their leaf
    	// fields once per element under the same name.
    	jsonArray.iterator().forEachRemaining(element -> handleValue(element, parentKey, metadata, true));
    }

    /**
     * Uses the first source set among file, url and data; url content is read into memory and its
     * stream closed at once.
     */
    static IImageProvider handleImage(JSONObject imageJson) throws IOException {
    	File pic = null;
    	IImageProvider imageProvider = null;
    	if (isSet(imageJson,"file")) {
    		pic = new File(imageJson.getString("file"));
    		imageProvider = new FileImageProvider(pic);
    	} else if (isSet(imageJson,"url")) {
    		URL picUrl = new URL(imageJson.getString("url"));
    		try (InputStream picStream = picUrl.openStream()) {
    			imageProvider = new ByteArrayImageProvider(picStream);
    		}
    	} else if (isSet(imageJson,"data")) {
    		pic = createBase64Image(imageJson.getString("data"));
    		imageProvider = new FileImageProvider(pic);
    	}
    	if (imageProvider == null) {
    		// nothing to show: the template's image is removed
    		return null;
    	}
    	    
        // Boolean.parseBoolean yields true only for "true" in any case.
        if (isSet(imageJson,"originalSize")) {
            imageProvider.setUseImageSize(Boolean.parseBoolean(imageJson.getString("originalSize")));
        }

        // Two dimensions fix the size; one dimension makes the provider resize from the image's
        // own size. A key present with a null value blocks the single-dimension branches. A
        // non-numeric value throws NumberFormatException.
        if (isSet(imageJson,"height") && isSet(imageJson,"width")) {
            imageProvider.setSize(Float.parseFloat(imageJson.getString("width")), Float.parseFloat(imageJson.getString("height")));
        } else if (!imageJson.containsKey("height") && isSet(imageJson,"width")) {
            imageProvider.setResize(true);
            imageProvider.setUseImageSize(true);
            imageProvider.setWidth(Float.parseFloat(imageJson.getString("width")));
        } else if (isSet(imageJson,"height") && !imageJson.containsKey("width")) {
            imageProvider.setResize(true);
            imageProvider.setUseImageSize(true);
            imageProvider.setHeight(Float.parseFloat(imageJson.getString("height")));
        }

        imageProvider.setBehaviour(NullImageBehaviour.RemoveImageTemplate);

        return imageProvider;
    }

    /**
     * For "data:image/png;base64,..." the regex yields extension "png" and the text after the
     * first comma is decoded. With no match the temp file ends in a lone dot. A string without a
     * comma throws ArrayIndexOutOfBoundsException.
     */
    public static File createBase64Image(String base64String) throws IOException {
        // Define the regular expression pattern
        Pattern pattern = Pattern.compile("data:image/(.*?);base64\\s*,");
        Matcher matcher = pattern.matcher(base64String);

        String fileExtension = "";
        if (matcher.find()) {
        	fileExtension = matcher.group(1);
        }
        
        // Split the string into two parts: the prefix and the Base64 data
        String base64Image = base64String.split(",")[1];
        base64Image = base64Image.trim();

        // Decode the Base64 string to a byte array
        byte[] imageBytes = Base64.getDecoder().decode(base64Image);

        // Convert the byte array to a BufferedImage
        ByteArrayInputStream bis = new ByteArrayInputStream(imageBytes);
        BufferedImage image = ImageIO.read(bis);

        // Create a new file to save the image
        File outputFile = File.createTempFile("output", "." + fileExtension);

        // Write the image to the file, or the bytes as given where the reader does not know the type
        if (image == null) {
            Files.write(outputFile.toPath(), imageBytes);
        } else {
            // The extension doubles as the ImageIO format name, so a readable image is re-encoded,
            // not copied byte for byte.
            ImageIO.write(image, fileExtension, outputFile);
        }
        return outputFile;
    }
    
    private static boolean isSet(JSONObject picture, String value) {
        return picture.containsKey(value) && picture.getString(value) != null;
    }
    
    
    // Registers the given fields as list fields
    public static FieldsMetadata addFieldsAsList(FieldsMetadata metadata, List<String> tableFields)
    {
    	for(String field : tableFields) {
    		metadata.addFieldAsList(field);
    	}
        // Returns the same instance it was given, so calls chain; an empty list changes nothing.
        return metadata;
    }
    
    // Registers the given fields as image fields
    public static FieldsMetadata addFieldsAsImage(FieldsMetadata metadata, List<String> imageFields)
    {
    	for(String field : imageFields) {
    		metadata.addFieldAsImage(field);
    	}
        return metadata;
    }
}
