/*
 * Spring Data JPA storage and lookup of roles by Long id.
 */
package ru.selreria.odgassist.service.spring_implementation.repository;

import org.springframework.data.jpa.repository.JpaRepository;

import ru.selreria.odgassist.model.MasterUserRole;

public interface MasterUserRoleRepository extends JpaRepository<MasterUserRole, Long> {
}
