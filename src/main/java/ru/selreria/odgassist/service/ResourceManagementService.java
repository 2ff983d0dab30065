/*
 * Reads resource types through ResourceTypeRepository, either all of them or one by id.
 */
package ru.selreria.odgassist.service;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import ru.selreria.odgassist.model.resource.ResourceType;
import ru.selreria.odgassist.service.spring_implementation.repository.ResourceTypeRepository;

@Service
public class ResourceManagementService {
    private final ResourceTypeRepository resourceTypeRepository;

    @Autowired
    public ResourceManagementService(ResourceTypeRepository resourceTypeRepository) {
        this.resourceTypeRepository = resourceTypeRepository;
    }

    public List<ResourceType> getResourceTypes() {
        return resourceTypeRepository.findAll();
    }

    public ResourceType getResourceType(Long id) {
        // Passes the id straight to the repository's findOne, with no null check of its own.
        return resourceTypeRepository.findOne(id);
    }
}
