/*
 * Finds a master user by name through MasterUserRepository.
 */
package ru.selreria.odgassist.service;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import ru.selreria.odgassist.model.MasterUser;
import ru.selreria.odgassist.service.spring_implementation.repository.MasterUserRepository;

@Service
public class MasterUserManagementService {
    private final MasterUserRepository masterUserRepository;

    @Autowired
    public MasterUserManagementService(MasterUserRepository masterUserRepository) {
        this.masterUserRepository = masterUserRepository;
    }

    /**
     * The derived query returns null when no user has the name and fails when more than one user
     * does.
     */
    public MasterUser getMasterUser(String name) {
        return masterUserRepository.findByName(name);
    }
}
