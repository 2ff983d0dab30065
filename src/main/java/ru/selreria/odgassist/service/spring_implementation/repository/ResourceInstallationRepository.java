/*
 * Spring Data JPA repository giving inherited CRUD, paging and sorting for ResourceInstallation
 * entities keyed by Long.
 */
package ru.selreria.odgassist.service.spring_implementation.repository;

import org.springframework.data.jpa.repository.JpaRepository;

import ru.selreria.odgassist.model.resource.ResourceInstallation;

public interface ResourceInstallationRepository extends JpaRepository<ResourceInstallation, Long> {
}
