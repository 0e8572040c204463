package app.scope;

import descriptors.ClassDescriptor;
import app.session.Annotated;

public interface MemberFilter {
    /**
     * Decides whether a member is kept, given its original annotated descriptor.
     */
    boolean accept(ClassDescriptor member, Annotated originalDescriptor);
}
