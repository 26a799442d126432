package shark.sdk.data.json;

import shark.sdk.reflect.ObjectMapper;

/**
 * Creates the beans that JSON objects are converted into, through their no-argument constructors.
 */
public class JsonObjectFactory extends ObjectMapper.DefaultFactory {
}
