/*
 * Lets a test load a fresh copy of one class, with its own static state, that sees a substitute
 * for one resource. The copy is defined here from the parent's bytecode and other classes delegate
 * normally. getResource returns the given URL, or null to hide the resource, for that one name.
 */
package com.zenviza.env;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import javax.annotation.Nullable;

/**
 * Defines one class itself, as a nested application class loader does, and serves one resource
 * in place of the one its parent holds.
 */
class IsolatingClassLoader extends ClassLoader {

    private final String className;

    private final String resourceName;

    private final URL resource;

    IsolatingClassLoader(Class<?> isolated, String resourceName, @Nullable URL resource) {
        super(isolated.getClassLoader());
        this.className = isolated.getName();
        this.resourceName = resourceName;
        this.resource = resource;
    }

    @Override
    public URL getResource(String name) {
        return resourceName.equals(name) ? resource : super.getResource(name);
    }

    @Override
    protected synchronized Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        // Normal parent-first delegation means the copy links against the parent's versions of
        // every other class.
        if (!className.equals(name)) {
            return super.loadClass(name, resolve);
        }
        // Reuse an existing copy, since defining the same name twice in one loader throws
        // LinkageError.
        Class<?> loaded = findLoadedClass(name);
        if (loaded != null) {
            return loaded;
        }
        // This loader becomes the copy's defining loader, so lookups the copy makes through its
        // own class loader reach the override above.
        try (InputStream code = getParent().getResourceAsStream(name.replace('.', '/') + ".class")) {
            byte[] bytes = code.readAllBytes();
            return defineClass(name, bytes, 0, bytes.length);
        } catch (IOException e) {
            throw new ClassNotFoundException(name, e);
        }
    }
}
